/*
 * Holds one directory entry with its description and contact details (phone, address, website,
 * email). The parent id, timestamp and inactive flag only have setters, so other code can fill
 * them but not read them back through this class.
 */
package gr.landeto.hunterguide.models;

import java.util.Date;

/**
 * A contact of the directory: a category (level 0), a group (level 1) or a
 * keeper (level 2); catId is the id of the contact it belongs to.
 */
public class Contact {

    /**
     * Boxed, so it can be null before an id is set.
     */
    private Long _id;

    private String description;

    private String phone;

    private String address;

    private String website;

    private String email;

    /**
     * Write-only from outside; nothing here reads it back.
     */
    private Long catId;

    private Date timestamp;

    /**
     * Read through getLevel; the class itself sets no default beyond zero, which means a category.
     */
    private int level;

    /**
     * Stored as an int flag with a setter only.
     */
    private int inactive;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setInactive(int inactive) {
        this.inactive = inactive;
    }
}
