/*
 * Describes one downloadable map file: its name, source URL, local file name, the server timestamp
 * and an inactive flag. localTimestamp records the version on the device, so comparing it with
 * timestamp shows whether the file needs fetching. toString makes the name the text shown for a
 * Kml.
 */
package gr.landeto.hunterguide.models;

import java.util.Date;

/**
 * A map region. localTimestamp is the timestamp of the downloaded file; 1 ms
 * means "not downloaded", as SHDatabaseHelper writes it.
 */
public class Kml {

    private Long _id;

    private String name;

    private String url;

    private String fileName;

    private Date timestamp;

    private int inactive;

    /**
     * A new Kml starts in the "not downloaded" state, so until setLocalTimestamp is called it is
     * older than any real server timestamp.
     */
    private Date localTimestamp = new Date(1);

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getInactive() {
        return inactive;
    }

    public void setInactive(int inactive) {
        this.inactive = inactive;
    }

    public Date getLocalTimestamp() {
        return localTimestamp;
    }

    public void setLocalTimestamp(Date localTimestamp) {
        this.localTimestamp = localTimestamp;
    }

    /**
     * Returns the name as it is, so this gives null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }
}
