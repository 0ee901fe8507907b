/*
 * Public-field profile record. Because it is Serializable, it can travel whole as an Intent or
 * Bundle extra or through Java serialization.
 */
package com.obdaren.mopar.ownersapp.data;

import java.io.Serializable;

/**
 * The signed-in user's profile as read by ProfileRequest and edited on the My Profile screen.
 */
public class UserProfile implements Serializable {
	public String userId;
	public String firstName;
	public String middleName;
	public String lastName;
	public String email;
	public String addressLine1;
	public String addressLine2;
	public String city;
	public String state;
	public String zip;
	public String phoneNumber;
}
