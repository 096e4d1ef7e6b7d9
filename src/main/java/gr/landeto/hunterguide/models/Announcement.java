/*
 * Holds one announcement as read from storage or the network: its title, text, date and link, plus
 * an unread flag for display. The timestamp, send-users and inactive values can only be set from
 * outside, since they have no getters.
 */
package gr.landeto.hunterguide.models;

import java.util.Date;

public class Announcement {

    /**
     * Boxed, so it can be null for an announcement that has no id yet.
     */
    private Long _id;

    private String title;

    private String text;

    private Date date;

    private String url;

    private Date timestamp;

    private String sendUsers;

    private int inactive;

    /**
     * Plain field with no default set, so it starts false until setUnread is called.
     */
    private boolean isUnread;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSendUsers(String sendUsers) {
        this.sendUsers = sendUsers;
    }

    public void setInactive(int inactive) {
        this.inactive = inactive;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }
}
