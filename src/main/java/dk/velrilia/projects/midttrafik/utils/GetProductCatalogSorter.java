/*
 * Filters, rewrites and orders a product list from the ticket framework. For each product it may
 * add a default price. It then decides from the construction-time mask whether to drop the
 * product, and may rename it to a shared alias when joining is on. Each kept product gets a fresh
 * list of property maps describing its order rows. Every product gets an ordering number, and the
 * kept ones are returned in a new list bubble-sorted by that number. Products are changed in
 * place, so even dropped ones may get a default price and an ordering; without a context the input
 * list comes back untouched.
 */
package dk.velrilia.projects.midttrafik.utils;

import android.content.Context;
import android.util.Log;

import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketProductSorter;

import dk.velrilia.projects.midttrafik.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class GetProductCatalogSorter implements mTicketProductSorter
{
	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_1 = 1;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_2 = 2;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_3 = 3;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_4 = 4;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_5 = 5;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_6 = 6;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_7 = 7;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_8 = 8;

	/**
	 * Filter mask that can filter out all but the specified ticket in the
	 * list
	 */
	public static final int M_TICKET_ONLY_9 = 9;
	
	
	/**
	 * Filter mask that keeps all tickets except the always ignored ones
	 */
	public static final int M_TICKET_ALL = -1;

	/**
	 * Filter mask that can filter out all zone tickets
	 */
	public static final int M_TICKET_IGNORE_ZONE_TICKETS = 9232;
	
	/**
	 * Filter mask that can filter out all zone tickets but still retain
	 * the first single zone ticket
	 */
	public static final int M_TICKET_IGNORE_ZONE_TICKETS_BUT_NOT_ONE_ZONE_TICKET = 9239;
	
	// ticket ids
	public static final int TICKETID_SUNDAYTICKET = 2666;
	/**
	 * Zone ticket ids lie in 2000..2019, and a child ticket id is the adult id plus 10, e.g. 2001
	 * and 2011, matching how child rows are built below.
	 */
	public static final int TICKETID_ZONE1 = 2001;
	public static final int TICKETID_ZONE1_CHILD = 2011;
	public static final int TICKETID_BIKE = 2060;
	public static final int TICKETID_DSBADDON = 2061;
	public static final int TICKETID_24HOUR = 2062;
	public static final int TICKETID_24HOUR_CHILD = 2063;
	public static final int TICKETID_KLIPPEKORT = 2080;
	public static final int TICKETID_CITYPASS_24 = 2064;
	public static final int TICKETID_CITYPASS_24_CHILD = 2066;
	public static final int TICKETID_CITYPASS_72 = 2065;
	public static final int TICKETID_CITYPASS_72_CHILD = 2067;

	public static final int KLIPPEKORT_TYPE = 10;

	private Context context;
	/**
	 * Values 1..9 keep only product 2000 + mask. 9232 and 9239 drop the listed zone ids. Any other
	 * value, M_TICKET_ALL included, drops only id 10261.
	 */
	private int mask;
	/**
	 * When true, products whose names contain a City Pass or 24-hour phrase are renamed to one
	 * alias, and later variants with the same alias are dropped.
	 */
	private boolean joinSpecialProducts;

	/**
	 * The context is needed for the string resources used in the property rows; passing null makes
	 * sortProducts a no-op.
	 */
	public GetProductCatalogSorter(Context ctx, int filterMask,
			boolean joinSpecialProducts)
	{
		context = ctx;
		mask = filterMask;
		this.joinSpecialProducts = joinSpecialProducts;
	}

	@Override
	public ArrayList<mTicketProduct> sortProducts(
			ArrayList<mTicketProduct> products)
	{
		// With no context, nothing is filtered, sorted or changed, and the caller's list is
		// returned as is.
		if (context != null)
		{
			// Kept products go into this new list; the input list keeps its size and order, though
			// its elements are modified.
			ArrayList<mTicketProduct> sortedProducts = new ArrayList<mTicketProduct>();
			for (mTicketProduct product : products)
			{
				// Stays null unless the join step below finds an alias; it drives both renaming
				// and the choice of property rows.
				String newName = null;

				// add default price if needed
				if (product.getId() == TICKETID_BIKE
						&& product.getPricePerPayment() == null)
				{
					// A missing price becomes a one-entry map, key "1" to "10". This happens
					// before filtering, so a product dropped later is still changed.
					HashMap<String, String> addedPricePerPayment = new HashMap<String, String>();
					addedPricePerPayment.put("1", "10");
					product.setPricePerPayment(addedPricePerPayment);
				} else
					if ((product.getId() == TICKETID_ZONE1 || product.getId() == TICKETID_ZONE1_CHILD)
							&& product.getPricePerPayment() == null)
					{
						// Same default price for the adult and child single-zone tickets.
						HashMap<String, String> addedPricePerPayment = new HashMap<String, String>();
						addedPricePerPayment.put("1", "10");
						product.setPricePerPayment(addedPricePerPayment);
					}

				// we have to check if the product is filtered out....
				// We start by defining the id lists for the mask; -666 ends a list
				int[] filterProductIds = null;
				// At most one list is set: the keep-list for masks 1..9, or the drop-list for
				// every other mask. Both end with the sentinel -666.
				int[] includeProductIds = null;
				if (mask == M_TICKET_IGNORE_ZONE_TICKETS)
				{
					// Drops every zone id 2000..2019 plus 10261.
					int[] rawfilterProductIds = { 2019,2018,2017,2016,2015,2014,2013,2012,2011,2010,2009,2008,2007,2006,2005,2004,2003,2002,2001,2000, 10261, -666 };
					filterProductIds = rawfilterProductIds;
				} else
					if (mask == M_TICKET_IGNORE_ZONE_TICKETS_BUT_NOT_ONE_ZONE_TICKET)
					{
						// Same as above but without 2001, so the adult single-zone ticket survives
						// while its child ticket 2011 is still dropped.
						int[] rawfilterProductIds = { 2019,2018,2017,2016,2015,2014,2013,2012,2011,2010,2009,2008,2007,2006,2005,2004,2003,2002,2000, 10261, -666 };
						filterProductIds = rawfilterProductIds;
					} else
						if (mask >= 1 && mask <= 9)
						{
							int[] rawfilterProductIds = { 0, -666 };
							// For example, mask 3 gives { 2003, -666 }, so only product 2003 is
							// kept.
							rawfilterProductIds[0] = 2000 + mask;
							includeProductIds = rawfilterProductIds;
						}
						else{
							// Default branch, reached by M_TICKET_ALL (-1) and any unrecognised
							// mask.
							int[] rawfilterProductIds = { 10261, -666 };
							filterProductIds = rawfilterProductIds;
					}

				boolean ignore = false;
				if (includeProductIds != null)
				{
					boolean include = false;
					int iter = 0;
					// The scan stops at the sentinel long before the 500 cap, since the lists
					// built above hold at most 22 entries.
					while (iter < 500 && include == false)
					{
						int prodIdThatShouldBeIncluded = includeProductIds[iter];
						if (prodIdThatShouldBeIncluded == -666)
						{
							break;
						}
						if (prodIdThatShouldBeIncluded == product.getId())
						{
							include = true;
							break;
						}
						iter++;
					}
					// A product absent from the keep-list is dropped.
					if (include == false)
					{
						// product should be filtered out
						ignore = true;
					}
				} else
					if (filterProductIds != null)
					{
						int iter = 0;
						// Stops at the first match or at the sentinel.
						while (iter < 500 && ignore == false)
						{
							int prodIdThatShouldBeIgnored = filterProductIds[iter];
							if (prodIdThatShouldBeIgnored == -666)
							{
								break;
							}
							if (prodIdThatShouldBeIgnored == product.getId())
							{
								// product should be filtered out
								ignore = true;
								break;
							}
							iter++;
						}
					}

				boolean ignoreSinceSpecialProductAndAllreadyPresentAsMergedProduct = false;
				if (joinSpecialProducts)
				{
					// Checked in order and the first match wins. A name containing "City Pass 24"
					// never reaches the 72 test.
					if (product.getName().indexOf("City Pass 24") != -1)
					{
						newName = "City Pass 24";
					} else
						if (product.getName().indexOf("City Pass 72") != -1)
						{
							newName = "City Pass 72";
						} else
							if (product.getName().indexOf("24 timersbillet") != -1)
							{
								newName = "24 timersbillet";
							}
					if (newName != null)
					{
						Log.d(getClass().getSimpleName(),
								"we got a special product with name "
										+ product.getName() + " the alias is "
										+ newName);
						// The scan runs over the whole input list, whose earlier products have
						// already been renamed in place. For example, with "City Pass 24 voksen"
						// followed by "City Pass 24 barn", the first is kept and renamed. The
						// second then finds a product named "City Pass 24" and is dropped.
						for (mTicketProduct otherProd : products)
						{
							if (otherProd.getName().equalsIgnoreCase(newName))
							{
								ignoreSinceSpecialProductAndAllreadyPresentAsMergedProduct = true;
								Log.d(getClass().getSimpleName(),
										"there is allready  a product with the alisa");
								break;
							}
						}
					}
				}
				if (ignoreSinceSpecialProductAndAllreadyPresentAsMergedProduct)
				{
					ignore = true;
				}
				// change product data
				if (!ignore)
				{
					if (newName != null)
					{
						// Renaming in place is what lets later variants find the alias in the scan
						// above.
						product.setName(newName);
					}
					// A merged product gets an adult row (default 1) and a child row (default 0),
					// each with max "1". These are followed by a "space" row and a "payment" row
					// that use product id "-1337".
					if ("City Pass 24".equalsIgnoreCase(newName))
					{
						// Any properties the product already had are replaced, not extended.
						product.setProperties(new ArrayList<HashMap<String, String>>());
						String id1 = "" + TICKETID_CITYPASS_24;
						String id2 = "" + TICKETID_CITYPASS_24_CHILD;
						product.getProperties()
								.add(setupProductProperty(
										id1,
										context.getString(R.string.ticket_product_adult),
										"1", "uint", "OrderOptionTableTop", "1"));
						product.getProperties()
								.add(setupProductProperty(
										id2,
										context.getString(R.string.ticket_product_child),
										"0", "uint", "OrderOptionTableLow", "1"));

						// force additional rows
						product.getProperties().add(
								setupProductProperty("-1337", "", "0", "space",
										"", "1"));
						product.getProperties().add(
								setupProductProperty("-1337", "", "1",
										"payment", "", "(null)"));

					} else
						if ("City Pass 72".equalsIgnoreCase(newName))
						{
							// Same row layout as City Pass 24, using the 72-hour adult and child
							// ids.
							product.setProperties(new ArrayList<HashMap<String, String>>());
							String id1 = "" + TICKETID_CITYPASS_72;
							String id2 = "" + TICKETID_CITYPASS_72_CHILD;
							product.getProperties()
									.add(setupProductProperty(
											id1,
											context.getString(R.string.ticket_product_adult),
											"1", "uint", "OrderOptionTableTop", "1"));
							product.getProperties()
									.add(setupProductProperty(
											id2,
											context.getString(R.string.ticket_product_child),
											"0", "uint", "OrderOptionTableLow", "1"));

							// force additional rows
							product.getProperties().add(
									setupProductProperty("-1337", "", "0",
											"space", "", "1"));
							product.getProperties().add(
									setupProductProperty("-1337", "", "1",
											"payment", "", "(null)"));

						} else
							if ("24 timersbillet".equalsIgnoreCase(newName))
							{
								// Same row layout, using the 24-hour adult and child ids.
								product.setProperties(new ArrayList<HashMap<String, String>>());
								String id1 = "" + TICKETID_24HOUR;
								String id2 = "" + TICKETID_24HOUR_CHILD;
								product.getProperties()
										.add(setupProductProperty(
												id1,
												context.getString(R.string.ticket_product_adult),
												"1", "uint",
												"OrderOptionTableTop", "1"));
								product.getProperties()
										.add(setupProductProperty(
												id2,
												context.getString(R.string.ticket_product_child),
												"0", "uint",
												"OrderOptionTableLow", "1"));

								// force additional rows
								product.getProperties().add(
										setupProductProperty("-1337", "", "0",
												"space", "", "1"));
								product.getProperties().add(
										setupProductProperty("-1337", "", "1",
												"payment", "", "(null)"));

							} else
								if ((product.getId() >= 2000 && product.getId() <= 2019)
										&& (product.getId() != TICKETID_ZONE1 && product
												.getId() != TICKETID_ZONE1_CHILD))
								{
									// Zone tickets other than zone 1 get adult, child and bike
									// rows with max "8". For example, id 2003 gives rows for 2003,
									// 2013 and 2060.
									product.setProperties(new ArrayList<HashMap<String, String>>());
									String id1 = "" + product.getId();
									String id2 = "" + (product.getId() + 10);
									product.getProperties()
											.add(setupProductProperty(
													id1,
													context.getString(R.string.ticket_product_adult),
													"1",
													"uint",
													"OrderOptionTableTop", "8"));
									product.getProperties()
											.add(setupProductProperty(
													id2,
													context.getString(R.string.ticket_product_child),
													"0",
													"uint",
													"OrderOptionTableMid", "8"));
									product.getProperties()
											.add(setupProductProperty(
													"" + TICKETID_BIKE,
													context.getString(R.string.ticket_product_bike),
													"0",
													"uint",
													"OrderOptionTableLow", "8"));

									// force additional rows
									product.getProperties().add(
											setupProductProperty("-1337", "",
													"0", "space", "", "1"));
									product.getProperties().add(
											setupProductProperty("-1337", "",
													"1", "payment", "",
													"(null)"));
								} else
									if (product.getId() == TICKETID_BIKE)
									{
										// The bike ticket gets a single count row with max "8",
										// plus the space and payment rows.
										product.setProperties(new ArrayList<HashMap<String, String>>());
										String id1 = "" + product.getId();
										String childId = "" + (product.getId() + 10);
										product.getProperties()
												.add(setupProductProperty(
														id1,
														"Antal",
														"1",
														"uint",
														"ConfirmOrderOptionLonely",
														"8"));

										// force additional rows
										product.getProperties().add(
												setupProductProperty("-1337",
														"", "0", "space", "",
														"1"));
										product.getProperties().add(
												setupProductProperty("-1337",
														"", "1", "payment", "",
														"(null)"));

									} else
									{
										// Every other kept product gets a single count row with
										// max "1", and its space row has max "0" instead of "1".
										product.setProperties(new ArrayList<HashMap<String, String>>());
										String id1 = "" + product.getId();
										String childId = "" + (product.getId() + 10);
										product.getProperties()
												.add(setupProductProperty(
														id1,
														"Antal",
														"1",
														"uint",
														"ConfirmOrderOptionLonely",
														"1"));

										// force additional rows
										product.getProperties().add(
												setupProductProperty("-1337",
														"", "0", "space", "",
														"0"));
										product.getProperties().add(
												setupProductProperty("-1337",
														"", "1", "payment", "",
														"(null)"));
									}
				}

				if (product != null)
				{
					// set the ordering
					product.setOrdering(50);
					// Each product starts at 50. Known ids are then ranked: Sunday 0, zone 1 adult
					// and child 1, bike 2, 24-hour 3 or 4, City Pass 24 5 or 6, City Pass 72 7 or
					// 8, DSB add-on 9. Products with equal orderings keep their input order
					// because the sort is stable.
					if (product.getId() == TICKETID_SUNDAYTICKET)
					{
						product.setOrdering(0);
					} else
						if (product.getId() == TICKETID_ZONE1
								|| product.getId() == TICKETID_ZONE1_CHILD)
						{
							product.setOrdering(1);
						} else
							if (product.getId() == TICKETID_BIKE)
							{
								product.setOrdering(2);
							} else
								if (product.getId() == TICKETID_24HOUR
										|| product.getId() == TICKETID_24HOUR_CHILD)
								{
									product.setOrdering(3);
									// The child variant overrides the adult rank just set, so the
									// child sorts right after the adult.
									if (product.getId() == TICKETID_24HOUR_CHILD)
									{
										product.setOrdering(4);
									}
								} else
									if (product.getId() == TICKETID_CITYPASS_24
											|| product.getId() == TICKETID_CITYPASS_24_CHILD)
									{
										product.setOrdering(5);
										if (product.getId() == TICKETID_CITYPASS_24_CHILD)
										{
											product.setOrdering(6);
										}
									} else
										if (product.getId() == TICKETID_CITYPASS_72
												|| product.getId() == TICKETID_CITYPASS_72_CHILD)
										{
											product.setOrdering(7);
											if (product.getId() == TICKETID_CITYPASS_72_CHILD)
											{
												product.setOrdering(8);
											}
										} else
											if (product.getId() == TICKETID_DSBADDON)
											{
												product.setOrdering(9);
											}

				}
				// check again if we are to filter out the product
				if (!ignore)
				{
					// Only here does the keep-or-drop decision take effect.
					sortedProducts.add(product);
				}
			}
			// Sorting happens after all filtering, so only kept products take part.
			bubbleSortEntityListWithOrderingMember(sortedProducts);
			products = sortedProducts;
		}

		// This is either the caller's list (no context) or the new filtered and sorted list.
		return products;
	}

	/**
	 * Every value is a string, including numbers such as defaults and max counts. The keys are
	 * fixed: productId, name, defaultValue, maxValue, type, img.
	 */
	private HashMap<String, String> setupProductProperty(String productId,
			String name, String defaultValue, String type, String img,
			String maxValue)
	{
		HashMap<String, String> productProperty = new HashMap<String, String>();
		productProperty.put("productId", productId);
		productProperty.put("name", name);
		productProperty.put("defaultValue", defaultValue);
		productProperty.put("maxValue", maxValue);
		productProperty.put("type", type);
		productProperty.put("img", img);
		return productProperty;
	}

	/**
	 * Sorts ascending by getOrdering, in place. Swapping only on a strict greater-than keeps equal
	 * items in order. After each pass the largest remaining item sits at the end, so top shrinks.
	 * The loop ends after a pass with no swaps. For example, [50, 0, 1] becomes [0, 1, 50] in pass
	 * one, and pass two finds nothing to swap. An empty list exits after one pass that does
	 * nothing.
	 */
	private void bubbleSortEntityListWithOrderingMember(
			ArrayList<mTicketProduct> products)
	{
		final int n = products.size();
		// Set back to true at the start of each pass and cleared by any swap.
		boolean BStable = true;
		int top = n;
		do
		{
			BStable = true;
			for (int i = 1; i <= top - 1; i++)
			{

				mTicketProduct prod = products.get(i - 1);
				mTicketProduct prod2 = products.get(i);

				if (prod.getOrdering() > prod2.getOrdering())
				{
					Collections.swap(products, i, i - 1);
					BStable = false;
				}
			}
			top--;
		} while (BStable == false);
	}

}
