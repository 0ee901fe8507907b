package com.obdaren.mopar.ownersapp.reference;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;

import java.util.ArrayList;

/**
 * Builds top-level category lists for the active vehicle. The result is empty, never null, when
 * there is no vehicle or no root category.
 */
public class ReferenceListBuilder
{
	public static ArrayList<ReferenceCategory> loadCategories(MoparApp app)
	{
		ArrayList<ReferenceCategory> topCategories = new ArrayList<ReferenceCategory>();
		
		VehicleInfo vehicle = app.getActiveVehicle();
		if (vehicle != null)
		{
			ReferenceCategory topCategory = app.categoriesProvider.a("screen_categories", vehicle.brandId, vehicle.brandName, vehicle.modelCode, vehicle.countryCode, vehicle.languageCode);
			if (topCategory != null)
			{
				// Order follows childKeys, and keys with no matching category are skipped.
				for (String key : topCategory.childKeys)
				{
					ReferenceCategory topChild = app.categoriesProvider.b(key, vehicle.brandId, vehicle.brandName, vehicle.modelCode, vehicle.countryCode, vehicle.languageCode);
					if (topChild != null)
					{
						topCategories.add(topChild);
					}
				}
				
				// For every brand name except this one (compared case-insensitively), a shared
				// service contract category is looked up with brand 0 and appended last.
				if (!vehicle.brandName.equalsIgnoreCase("fiat"))
				{
					ReferenceCategory serviceContract = app.categoriesProvider.a("screen_service_contract", 0, "MOPAR", "BRAND", vehicle.countryCode, vehicle.languageCode);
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
			// The root comes from checklistsProvider, but its children are resolved through
			// categoriesProvider.
			ReferenceCategory topCategory = app.checklistsProvider.a("screen_recommended", vehicle.brandId, vehicle.brandName, vehicle.modelCode, vehicle.countryCode, vehicle.languageCode);
			if (topCategory != null)
			{
				for (String key : topCategory.childKeys)
				{
					ReferenceCategory topChild = app.categoriesProvider.b(key, vehicle.brandId, vehicle.brandName, vehicle.modelCode, vehicle.countryCode, vehicle.languageCode);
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
