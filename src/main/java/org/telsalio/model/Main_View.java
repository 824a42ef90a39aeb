/*
 * Serializable holder for a provider's display name, logo URL, id, image list and an optional link
 * id, all exposed through plain getters and setters.
 */
package org.telsalio.model;

import java.io.Serializable;

/*
 * 设备对象
 * */
public class Main_View implements Serializable{
    /**
     * The array reference is stored and returned as given, so a caller changing its elements
     * changes this object too.
     */
    String[] images;
    String logo_url;
    String provider_display_name;
    String provider_id;
    String Service_user_provider_link_id;

    /**
     * Leaves Service_user_provider_link_id null; use the five-argument constructor or the setter
     * when a link id is needed.
     */
    public Main_View(String provider_display_name, String logo_url, String provider_id,String[] images) {
        super();
        this.provider_display_name = provider_display_name;
        this.logo_url = logo_url;
        this.provider_id = provider_id;
        this.images = images;
    }
	/**
	 * Same as the four-argument constructor but also stores the link id.
	 */
	public Main_View(String provider_display_name, String logo_url, String provider_id,String[] images, String Service_user_provider_link_id)
	{
		super();
		this.provider_display_name = provider_display_name;
		this.logo_url = logo_url;
		this.provider_id = provider_id;
		this.images = images;
		this.Service_user_provider_link_id = Service_user_provider_link_id;
	}
	public String getService_user_provider_link_id() {
		return Service_user_provider_link_id;
	}
	public void setService_user_provider_link_id(
			String service_user_provider_link_id) {
		Service_user_provider_link_id = service_user_provider_link_id;
	}
	public String[] getImages() {
		return images;
	}
	public void setImages(String[] images) {
		this.images = images;
	}

	public String getProvider_id() {
		return provider_id;
	}
	public void setProvider_id(String provider_id) {
		this.provider_id = provider_id;
	}
	public String getProvider_display_name() {
		return provider_display_name;
	}
	public void setProvider_display_name(String provider_display_name) {
		this.provider_display_name = provider_display_name;
	}
	public String getLogo_url() {
		return logo_url;
	}
	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}
	
}
