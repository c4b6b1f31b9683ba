/*
 * Groups NanopageSite entries under a named, indexed category and sorts them with favorites first,
 * then by ascending index. categoryComparator orders categories by index. Equality and hashing use
 * only the name, so two categories with the same name but different indexes are equal.
 */
package com.zentetec.handlenews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Category {
/**
 * Example: a favorite with index 5 sorts before a non-favorite with index 1, and two favorites
 * with indexes 3 and 7 give -4, so 3 comes first.
 */
private static final Comparator<NanopageSite> siteComparator = new Comparator<NanopageSite>() {
        @Override
        public int compare(NanopageSite site1, NanopageSite site2) {
            if (site1.isFavoriated() && !site2.isFavoriated()) {
                return -1;
            }
            
            if (!site1.isFavoriated() && site2.isFavoriated()) {
                return 1;
            }
            
            return site1.getIndex() - site2.getIndex();
        }
    };
	public static final Comparator<Category> categoryComparator = new Comparator<Category>() {
        @Override
        public int compare(Category category1, Category category2) {
            return category1.getIndex() - category2.getIndex();
        }
    };
    
	private String name;
	private int index;
	private List<NanopageSite> siteList;
	
	public Category(String name, int index) {
		this.name = name;
		this.index = index;
		siteList = new ArrayList<NanopageSite>();
	}
	
	public void addSite(NanopageSite site) {
		siteList.add(site);
	}
	
	public void removeSite(NanopageSite site) {
	    siteList.remove(site);
	}
	
	public void clearSites() {
	    siteList.clear();
	}

	public String getName() {
		return name;
	}
	
	public int getIndex() {
		return index;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the live list itself, so changes callers make show up in sortSite and removeSite.
	 */
	public List<NanopageSite> getSiteList() {
		return siteList;
	}

	/**
	 * The argument is a list position, not a site's getIndex value, and positions outside the list
	 * throw IndexOutOfBoundsException.
	 */
	public NanopageSite getSite(int index) {
		return siteList.get(index);
	}
	
	public void sortSite() {
		Collections.sort(siteList, siteComparator);
	}
	
	@Override
	public boolean equals(Object category) {
		if (category instanceof Category) {
			return this.name.equals(((Category) category).name);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
}
