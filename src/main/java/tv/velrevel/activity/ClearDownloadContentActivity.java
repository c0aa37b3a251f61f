/*
 * Deletes downloaded media files from storage and then the matching download rows, choosing which
 * downloads by the '_flags_' extra, optionally after a confirmation dialog. onCreate reads the
 * extras, then either shows the dialog or starts ClearContentTask at once. The task walks a
 * DownloadDao cursor to delete files and closes it. Only then does it remove rows from DownloadDao
 * and DownloadRecordDao, because those rows supply the file paths. The activity always finishes
 * itself: RESULT_OK once the task completes, RESULT_CANCELED on a negative flag or a declined
 * dialog.
 */
package tv.velrevel.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import tv.velrevel.R;
import tv.velrevel.dao.DownloadDao;
import tv.velrevel.dao.DownloadRecordDao;
import tv.velrevel.util.Logger;

/**
 * Clear the content (video files and m3u8 files) of Download Items.
 * If '_silent_' passed is false, the activity will ask users if he really
 * want to clear the disk caches; if '_silent_' is true, it'll not ask.
 * 
 * If '_flags_' set to 0, all downloaded content will be cleared;
 * If '_flags_' set to 1, only finished download content will be cleared;
 * If '_flags_' set to 2, only content associated with a certain download 
 * wil be cleared, the id of the download item will be taken from field '_id_'.
 * If '_flags_' set to 3, only unfinished download content will be cleared.
 * If '_flags_' is negative, CANCELED returned.
 */
public class ClearDownloadContentActivity extends BaseActivity {

    /**
     * When true the confirmation dialog is skipped; the default is false, so callers must ask for
     * silent clearing explicitly.
     */
    private boolean mSilent;
    /**
     * Selects which downloads are cleared. The default is 0, which clears everything, so a missing
     * extra means a full wipe. Values above 3 fall to the default cases, clear nothing, and still
     * return RESULT_OK.
     */
    private int mClearFlags;
    /**
     * Read only when the flags are 2; -1 when the extra is absent.
     */
    private long mDownloadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mSilent = intent.getBooleanExtra("_silent_", false);
        mClearFlags = intent.getIntExtra("_flags_", 0);
        mDownloadId = intent.getLongExtra("_id_", -1);
        Logger.debug(this, mSilent + " " + mClearFlags + " " + mDownloadId);

        // Negative flags stop here, before any dialog or background work is started.
        if (mClearFlags < 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        if (!mSilent) {
            Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.alert).setMessage(getString(R.string.alert_clear_download_content))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    showProgress(getString(R.string.clear_download_content_msg));
                    // The progress indicator shown here is hidden in onPostExecute, which also
                    // finishes the activity.
                    new ClearContentTask().execute();
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Declining leaves every file and row untouched.
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }).create();
            dialog.show();
        } else {
            showProgress(getString(R.string.clear_download_content_msg));
            new ClearContentTask().execute();
        }
    }

    /**
     * Runs the deletions off the main thread. It reads the outer activity's fields, so they must
     * be set before execute is called, as onCreate does.
     */
    class ClearContentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cursor columns used below are 1 for status, 4 for the URL, 7 for the storage path
            // and 10 for the SD path. The same variable is reused for the second pass.
            Cursor c = null;
            switch (mClearFlags) {
            case 0:
                // delete all contents
                c = DownloadDao.getInstance().getAll();
                break;
            case 1:
                // delete finished contents
                c = DownloadDao.getInstance().getFinished();
                break;
            case 2:
                // delete certain download content
                c = DownloadDao.getInstance().getById(mDownloadId);
                break;
            case 3:
                // delete un-finished download content
                c = DownloadDao.getInstance().getNotFinished();
            default:
                break;
            }

            try {
                while (c!=null && c.moveToNext()) {
                    String url = c.getString(4); 
                    // A playlist download leaves segment files listed inside the playlist, so
                    // those are deleted line by line before the playlist itself. Any other
                    // download has a single file at column 7.
                    if (url!=null && (url.endsWith("m3u") || url.endsWith("m3u8"))) {
                        int status = c.getInt(1);
                        BufferedReader reader = null;
                        // First open the m3u8 playlist
                        String storageSavePath = c.getString(7);
                        String sdSavePath = c.getString(10);
                        
                        // A status of 1 reads the playlist from the column 7 path; any other
                        // status reads it from the column 10 path.
                        File m3u8File = new File(status==1 ? storageSavePath : sdSavePath);
                        try {
                            // A missing playlist is only logged, and both playlist paths are still
                            // deleted below.
                            reader = new BufferedReader(new FileReader(m3u8File));
                        } catch (FileNotFoundException e){
                            Logger.debug(this, "Failed to open file:" + m3u8File);
                            e.printStackTrace();
                        }
                        // Then remove the ts files that were split from media files
                        if (reader != null) {
                            try {
                                String str;
                                while ((str=reader.readLine())!=null) {
                                    // if str is not a comment then remove it
                                    if (!str.startsWith("#")) {
                                        File f = new File(str);
                                        Logger.debug(this, "Second remove " + f.getAbsolutePath());
                                        if (f.exists()) {
                                            f.delete();
                                            Logger.debug(this, "Second remove " + f.getAbsolutePath());
                                        }
                                    }
                                }
                            } catch (Exception e){
                                Logger.debug(this, "Failed to remove m3u8 files" + e);
                                e.printStackTrace();
                            } finally {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                        }
                        (new File(sdSavePath)).delete();
                        (new File(storageSavePath)).delete();
                    } else {
                        String savePath = c.getString(7); // save path to storage
                        // Null or blank paths are skipped, so a download that never saved a file
                        // is only removed from the database.
                        if (savePath!=null && savePath.trim().length()!=0) {
                            File f = new File(savePath);
                            if (f.exists()) {
                                f.delete();
                            }
                        }                       
                    }
                }
            } finally {
                // The first cursor is closed here before the second switch reuses the variable.
                if (c != null) {
                    c.close();
                }
            }
            // Now remove associated download records
            switch (mClearFlags) {
            case 0:
                DownloadDao.getInstance().deleteAll();
                DownloadRecordDao.getInstance().deleteAll();
                break;
            case 1:
                // Record rows are matched by download URL, so the URLs are read before
                // deleteFinished removes the rows that hold them.
                try {
                    c = DownloadDao.getInstance().getFinished();
                    while (c !=null && c.moveToNext()) {
                        DownloadRecordDao.getInstance().deleteByUrl(c.getString(4));
                    }
                } finally {
                    if (c!=null) {
                        c.close();
                    }
                }
                DownloadDao.getInstance().deleteFinished();
                break;
            case 2:
                // delete certain download content
                try {
                    c = DownloadDao.getInstance().getById(mDownloadId);
                    // Only the first matching row is used. An unknown id deletes no records, and
                    // delete is still called.
                    if (c!=null && c.moveToNext()) {
                        DownloadRecordDao.getInstance().deleteByUrl(c.getString(4));
                    }
                    DownloadDao.getInstance().delete(mDownloadId);
                } finally {
                    if (c!=null) {
                        c.close();
                    }
                }
                break;
            case 3:
                // delete un-finished download content
                try {
                    c = DownloadDao.getInstance().getNotFinished();
                    while (c!=null && c.moveToNext()) {
                        DownloadRecordDao.getInstance().deleteByUrl(c.getString(4));
                    }
                } finally {
                    if (c!=null) {
                        c.close();
                    }
                }
                DownloadDao.getInstance().deleteNotFinished();
                break;
            default:
                break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after all deletions. RESULT_OK is returned even when some
            // files could not be opened or deleted.
            hideProgress();
            setResult(RESULT_OK);
            finish();
        }

    }
}
