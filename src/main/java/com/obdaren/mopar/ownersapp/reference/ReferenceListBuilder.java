/*
 * Builds the list of top reference categories for the active vehicle by resolving the child GUIDs
 * of a root entry, and returns an empty list, never null, when there is no active vehicle or no
 * root. loadCategories also appends a shared service-contract category. loadRecommendedCategories
 * takes its root from the checklists provider but resolves its children through the categories
 * provider.
 */
package com.obdaren.mopar.ownersapp.reference;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;

import java.util.ArrayList;

public class ReferenceListBuilder
{
	public static ArrayList<ReferenceCategory> loadCategories(MoparApp app)
	{
		ArrayList<ReferenceCategory> topCategories = new ArrayList<ReferenceCategory>();
		
		VehicleInfo vehicle = app.getActiveVehicle();
		if (vehicle != null)
		{
			ReferenceCategory topCategory = app.categoriesProvider.getCategoryByResourceKey("screen_categories", vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
			if (topCategory != null)
			{
				// Order follows subcategories, and keys with no matching category are skipped.
				for (String key : topCategory.subcategories)
				{
					ReferenceCategory topChild = app.categoriesProvider.getCategoryByGuid(key, vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
					if (topChild != null)
					{
						topCategories.add(topChild);
					}
				}
				
				// Fiat vehicles, matched ignoring case, get no service-contract entry; for any
				// other brand it is looked up with year 0 and the fixed MOPAR and BRAND values, so
				// only language and market come from the vehicle, and it is added last.
				if (!vehicle.brand.equalsIgnoreCase("fiat"))
				{
					ReferenceCategory serviceContract = app.categoriesProvider.getCategoryByResourceKey("screen_service_contract", 0, "MOPAR", "BRAND", vehicle.language, vehicle.market);
					if (serviceContract != null)
					{
						topCategories.add(serviceContract);
					}
				}
			}
		}
		
		return topCategories;
	}
	
	public static ArrayList<ReferenceCategory> loadRecommendedCategories(MoparApp app)
	{
		ArrayList<ReferenceCategory> topCategories = new ArrayList<ReferenceCategory>();
		
		VehicleInfo vehicle = app.getActiveVehicle();
		if (vehicle != null)
		{
			ReferenceCategory topCategory = app.checklistsProvider.getChecklistByResourceKey("screen_recommended", vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
			if (topCategory != null)
			{
				for (String key : topCategory.subcategories)
				{
					ReferenceCategory topChild = app.categoriesProvider.getCategoryByGuid(key, vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
					if (topChild != null)
					{
						topCategories.add(topChild);
					}
				}
			}
		}
		
		return topCategories;
	}
}
