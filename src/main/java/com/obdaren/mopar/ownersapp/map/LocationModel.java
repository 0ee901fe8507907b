/*
 * Observable holder for one list row's location, 1-based position and selected flag. Each setter
 * marks the model changed and notifies observers synchronously, so a bound LocationListEntryView
 * rebinds at once.
 */
package com.obdaren.mopar.ownersapp.map;

import java.util.Observable;

public class LocationModel extends Observable
{

	int position;
	LocationInfo location;
	boolean selected;

	public LocationInfo getLocation()
	{
		return location;
	}

	public int getPosition()
	{
		return position;
	}

	public void setSelected(boolean s)
	{
		selected = s;
		setChanged();
		notifyObservers();
	}

	public void setLocation(LocationInfo dealer)
	{
		location = dealer;
		setChanged();
		notifyObservers();
	}

	public void setPosition(int p)
	{
		position = p;
		setChanged();
		notifyObservers();
	}
}
