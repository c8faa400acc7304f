package px.app.fennera.screen.record;

/**
 * Callbacks for opening and saving attachment files
 */
public interface FileSelectionCallback {

    /**
     * Open the chosen file
     */
    void onFileChosen(String fileName);

    /**
     * When multiple files are found
     */
    void onMultipleFilesFound(String[] files);

    /**
     * When the save fails
     */
    void onSaveFailed();

}
