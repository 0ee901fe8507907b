/*
 * Builds the heritage cache for one brand from files in the app's private brand directory.
 * buildCache reads the brand's toc.json and takes the document ids of the category whose
 * resourcekey is screen_welc_heritage. It parses each matching HTML document with a regex and
 * Jsoup into a HeritageTopic of headed sections. One special topic becomes the cover, with its
 * paragraphs as notes, and the rest go into entries. The HeritageData is serialized to the file
 * getCacheFile names, so readers must locate it with the same brand and MoparApp.locale.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.content.Context;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ObjectSerializer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HeritageCacheBuilder
{
	/**
	 * Does nothing when toc.json is absent and swallows any exception, so a failed build just
	 * leaves no new cache file behind.
	 */
	public static void buildCache(String brand, MoparApp app)
	{
		File tocFile = new File(app.getDir("brand", Context.MODE_PRIVATE), brand.toLowerCase(Locale.ENGLISH) + "_/toc.json");
		if (tocFile.exists())
		{
			try
			{
				FileInputStream stream = new FileInputStream(tocFile);
				String jsonString = CommonUtils.readStreamToString(stream);
				JSONObject jsonObject = new JSONObject(jsonString);
				
				JSONArray categories = jsonObject.getJSONArray("categories");
				JSONArray docs;
				String idString;
				
				ArrayList<String> heritageIds = new ArrayList<String>();
				boolean foundCategory = false;
				for (int i = 0; i < categories.length(); i++)
				{
					JSONObject obj = categories.getJSONObject(i);
					idString = obj.getString("resourcekey");
					if (!idString.equalsIgnoreCase("screen_welc_heritage"))
						continue;
	
					docs = obj.getJSONArray("documents");
					if (docs.length() > 0)
						foundCategory = true;
					for (int j = 0; j < docs.length(); j++)
						heritageIds.add(docs.getString(j));
					break;
				}
				// Without a heritage category that lists at least one document, nothing is written
				// and any older cache file stays as it is.
				if (foundCategory)
				{
					docs = jsonObject.getJSONArray("documents");
					HeritageData heritageData = new HeritageData();
					heritageData.entries = new ArrayList<HeritageTopic>();
		            // Go through each document
					for (int i = 0; i < docs.length(); i++)
					{
						// See if the doc is included in the array of heritage IDs
						JSONObject doc = docs.getJSONObject(i);
						// Topics follow the order of the top-level documents array, not the
						// category's list, and a listed id with no .html file is skipped.
						if (heritageIds.contains(doc.getString("id")))
						{
							HeritageTopic topic = new HeritageTopic();
							topic.sections = new ArrayList<HeritageSection>();
							topic.notes = new ArrayList<String>();
							
							// Get the file for the doc, open it and parse
							idString = doc.getString("id");
							String resourceKey = doc.getString("resourcekey");

							File strychnineFile = new File(app.getDir("brand", Context.MODE_PRIVATE), brand.toLowerCase(Locale.ENGLISH) + "_/" + idString + ".html");
							if (strychnineFile.exists())
				   			{
								stream = new FileInputStream(strychnineFile);
								String source = CommonUtils.readStreamToString(stream);
								
								// Retrieve the image name
								String imagePath = null;
								// Takes the src value of the first img tag in the raw HTML, e.g.
								// <img src="car.png"> gives imageName car.png.
								Matcher m = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>").matcher(source);
								if (m.find())
									imagePath = m.group(1);
								topic.imageName = imagePath;
								topic.imagePath = "file:////data/data/com.obdaren.mopar.ownersapp/app_brand/" + brand + "_/" + imagePath;
								
								// Get the concerned text
								source = source.replace((char)65532, ' ').trim();
								Document doc2 = Jsoup.parse(source);
								// Returning here or at the body checks below abandons the whole
								// build, so no cache is written for any document.
								if (doc2 == null)
									return;

								Elements header = doc2.getElementsByTag("h1");
					            if (header.size() != 0)
					            	topic.title = header.get(0).text();
					            
								Element body = null;
					            Elements tag = doc2.getElementsByTag("body");
					            if (tag.size() != 0)
					            	body = tag.first();
					            if (body == null)
					            	return;
					            // The list holds body itself and all its descendants in document
					            // order, so a strong nested inside a p comes right after that p.
					            Elements allChilds = body.getAllElements();
					            if (allChilds.size() == 0)
					            	return;
					            
					            // Each non-empty strong starts a heading, and the inner loop reads
					            // the following elements until the next strong. It steps back onto
					            // that strong with j-- so the outer j++ lands on it. Example:
					            // <strong>Origins</strong><p>A</p><p>B</p> gives one section
					            // Origins with body "A\n\nB".
					            for (int j = 0; j < allChilds.size(); j++)
					            {
					            	String name = allChilds.get(j).tagName();
					            	if (name == null || !name.equalsIgnoreCase("strong"))
					            		continue;
					            	String heading = allChilds.get(j).text().trim();
					            	if (heading == null || heading.isEmpty())
					            		continue;
					            	while (++j < allChilds.size())
					            	{
					            		name = allChilds.get(j).tagName();
					            		if (name.equalsIgnoreCase("strong"))
					            		{
					            			j--;
					            			break;
					            		}

					            		// A div or ul opens a section from its own text, then
					            		// appends every remaining p in the body to it and ignores
					            		// later headings. The break also ends the outer loop,
					            		// because j is already at the end.
					            		if (name.equalsIgnoreCase("div") || name.equalsIgnoreCase("ul"))
					            		{
					            			topic.sections.add(new HeritageSection(heading, allChilds.get(j).ownText()));
						            		while (++j < allChilds.size())
						            		{
						            			if (!allChilds.get(j).tagName().equalsIgnoreCase("p"))
						            				continue;
						            			
								            	if (!topic.sections.get(topic.sections.size() - 1).body.isEmpty())
								            		topic.sections.get(topic.sections.size() - 1).body += "\n\n";						            				
						            			topic.sections.get(topic.sections.size() - 1).body += allChilds.get(j).text();
						            		}
						            		break;
					            		}
					            		else if (name.equalsIgnoreCase("p"))
					            		{
					            			// A p containing a strong is skipped here; that strong
					            			// comes next in the list and ends the current heading.
					            			Elements strongs = allChilds.get(j).getElementsByTag("strong");
					            			if (strongs.size() > 0)
					            				continue;
					            			
						            		// Later paragraphs under the same heading join the
						            		// last section, separated by a blank line, instead of
						            		// making new sections.
						            		if (topic.sections.size() > 0 && heading.equals(topic.sections.get(topic.sections.size() - 1).heading))
						            			topic.sections.get(topic.sections.size() - 1).body += "\n\n" + allChilds.get(j).text();
						            		else
						            			topic.sections.add(new HeritageSection(heading, allChilds.get(j).text()));
					            		}
					            	}
					            }

					            // Get the notices (only in special resource file)
						        if (resourceKey.equalsIgnoreCase("screen_topic_heritage_lets_take_ride"))
			    	        	{
			    	           		// For the cover, the whole page is re-parsed and the text of
			    	           		// every p becomes a note, including text already placed in
			    	           		// sections. A second cover match would replace the first.
			    	           		source = source.replace((char)65532, ' ').trim();
			    	           		doc2 = Jsoup.parse(source);
									allChilds = doc2.getAllElements();
									for (int j = 0; j < allChilds.size(); j++)
									{
										String b = allChilds.get(j).tagName();
										if (b == null || !b.equalsIgnoreCase("p"))
											continue;
										topic.notes.add(allChilds.get(j).text());
									}
									heritageData.cover = topic;
			    	        	}
						        else
						        	heritageData.entries.add(topic);
							}
						}
					}
					// Serialize the cache
					File cacheFile = getCacheFile(brand, app);
					byte[] bytes = ObjectSerializer.serialize(heritageData);
					// FileOutputStream truncates any existing cache file before the new bytes are
					// written.
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(cacheFile));
					os.write(bytes);
					os.flush();
					os.close();
				}
			}
			catch (Exception e) { }
		}
	}
	
	public static File getCacheFile(String brand, MoparApp app)
	{
		// Example: brand "Ram" with locale "en" gives ram_en_US.her, so a cache built under one
		// locale is not found after the locale changes.
		String fileName = brand.toLowerCase(Locale.ENGLISH) + "_" + MoparApp.locale + "_US.her";
		return new File(app.getDir("brand", Context.MODE_PRIVATE), fileName);  
	}
}
