/*
 * Holds one game species: its name, photo reference, description and two hunting-period texts. The
 * timestamp and inactive flag have setters only and cannot be read back through this class.
 */
package gr.landeto.hunterguide.models;

import java.util.Date;

public class Prey {

    private Long _id;

    private String name;

    private String photo;

    private String description;

    /**
     * Free text, not a parsed date range; the second period field has the same form.
     */
    private String huntedPeriod1;

    private String huntedPeriod2;

    private Date timestamp;

    /**
     * Stored as an int flag; nothing here reads it.
     */
    private int inactive;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHuntedPeriod1() {
        return huntedPeriod1;
    }

    public void setHuntedPeriod1(String huntedPeriod1) {
        this.huntedPeriod1 = huntedPeriod1;
    }

    public String getHuntedPeriod2() {
        return huntedPeriod2;
    }

    public void setHuntedPeriod2(String huntedPeriod2) {
        this.huntedPeriod2 = huntedPeriod2;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setInactive(int inactive) {
        this.inactive = inactive;
    }
}
