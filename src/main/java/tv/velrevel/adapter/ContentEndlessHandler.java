package tv.velrevel.adapter;

/**
 * Two-step paging: downloadContent fetches a page, and updateContent then appends it.
 */
public interface ContentEndlessHandler {
    // Return true if more content may follow and false otherwise.
    public boolean downloadContent();
    public void updateContent();
}
