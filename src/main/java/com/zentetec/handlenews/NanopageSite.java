/*
 * Wraps an engine Site with a list index and a favourite flag. Equality and hashing both go by
 * site ID, so two wrappers of the same site match in collections.
 */
package com.zentetec.handlenews;

import com.dorterix.nanopage.engine.Site;

public class NanopageSite
{
    Site site;

    /**
     * Copied once at construction and used by equals. getId and hashCode read the ID from the
     * wrapped site instead.
     */
    String siteId;

    boolean isFavoriated;

    int index;

    public NanopageSite(Site s, int index) {
        this.site = s;
        // Every new wrapper starts marked as a favourite. setFavoriated changes the flag later.
        this.isFavoriated = true;
        this.index = index;
        this.siteId = s.getSiteId();
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return site.getSiteName();
    }

    public String getCategory() {
        return site.getCategory();
    }

    public String getId() {
        return site.getSiteId();
    }

    public String getOriginalUrl() {
        return site.getOriginalUrl();
    }

    public boolean isFavoriated() {
        return isFavoriated;
    }

    public void setFavoriated(boolean isFavoriated) {
        this.isFavoriated = isFavoriated;
    }

    @Override
    public boolean equals(Object site) {
        // A non-NanopageSite argument, including null, yields false.
        if ((site instanceof NanopageSite))
            return siteId.equals(((NanopageSite)site).siteId);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    public Site getSite() {
        return site;
    }
    
    @Override
    public String toString(){
    	return site.getSiteName();
    }
}
