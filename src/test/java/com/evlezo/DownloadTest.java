package com.evlezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.evlezo.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Registering the shadow here puts every DownloadManager use in these tests through HostDownloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.HostDownloads.class)
public class DownloadTest extends WebPageHarness {

    /** The host's DownloadManager: queues a request as pending; its cursor has the columns the poll reads. */
    @Implements(DownloadManager.class)
    public static class HostDownloads extends ShadowDownloadManager {
        /**
         * The request most recently enqueued; request() reads it, and a test may set it back to an
         * earlier request so that hostWrites() acts on that download.
         */
        static DownloadManager.Request last;
        /**
         * Reported in COLUMN_REASON on every row, so a test sets it before a failure to choose
         * which reason the page is told.
         */
        static int reason;
        /**
         * The cursor handed out by the latest query, kept so a test can check afterwards that the
         * app closed it.
         */
        static MatrixCursor cursor;

        /**
         * Marks the request pending before the base shadow stores it and returns its id.
         */
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            last = request;
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // A new cursor on each query, holding only the five columns the app's poll reads.
            cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE});
            // An id the base shadow no longer knows, as after a cancel, adds no row, so the app
            // gets an empty cursor for it.
            for (long id : shadowOf(query).getIds()) {
                ShadowRequest request = getRequest(id) == null ? null : shadowOf(getRequest(id));
                if (request != null)
                    cursor.addRow(new Object[] {request.getBytesSoFar(), request.getTotalSize(), request.getStatus(),
                            reason, request.getDestination().getLastPathSegment()});
            }
            return cursor;
        }
    }

    /**
     * A single download call: the encoded path decodes to the media URL, and courseId, typeId and
     * objectId name the folder 7/2/9 that the finished file is copied into.
     */
    private static final String DOWNLOAD = "native://fn=download&path=http%3A%2F%2F127.0.0.1%2Fmedia%2Flesson.mp4"
            + "&courseId=7&typeId=2&objectId=9";

    /**
     * The shadow of the request HostDownloads last saw; the tests read its destination and URI and
     * set its sizes and status through it.
     */
    private ShadowDownloadManager.ShadowRequest request() {
        return shadowOf(HostDownloads.last);
    }

    /**
     * The folder where the tests expect a download to land before it is copied; they check that it
     * exists, that it holds .nomedia, and that it is gone afterwards.
     */
    private File temp() {
        return new File(activity.getExternalFilesDir(null), ".Evlezo_Temp");
    }

    /** Lets the poll's rounds and the copy pass until the page is told the given call. */
    private void await(String call) throws InterruptedException {
        // Runs up to 100 rounds of 50 ms, about five seconds. Sleeping lets the app's background
        // work run, and idling runs whatever that work posted to the main thread. When time runs
        // out it returns without failing and leaves the next assert to report it.
        for (int i = 0; i < 100 && (script() == null || !script().startsWith(call)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Plays the download manager's side. The total is always 5 and the count is the content's
     * length, so "abc" reports 3 of 5 and "abcde" reports 5 of 5.
     */
    private void hostWrites(String content, int status) throws IOException {
        File file = new File(request().getDestination().getPath());
        Files.write(file.toPath(), content.getBytes());
        request().setTotalSize(5);
        request().setBytesSoFar(content.length());
        request().setStatus(status);
    }

    @Test
    public void downloadReportsProgressAndCopiesTheFileIntoTheCourseFolder() throws Exception {
        // Granting the permission first skips the explanation dialog, so the call goes straight to
        // enqueue.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page(DOWNLOAD);
        // The destination is the temp folder plus the last path segment of the decoded URL,
        // lesson.mp4.
        assertEquals(new File(temp(), "lesson.mp4").getPath(), request().getDestination().getPath());
        assertTrue(new File(temp(), ".nomedia").exists());
        hostWrites("abc", DownloadManager.STATUS_RUNNING);
        await("app.downloadProgress");
        // A running download with 3 of 5 bytes is reported with both counts as JSON.
        assertEquals("app.downloadProgress({\"downloaded\":3,\"total\":5})", script());

        hostWrites("abcde", DownloadManager.STATUS_SUCCESSFUL);
        await("app.downloadCompleted");
        String call = script();
        // Keeps only the JSON between the first '(' and the closing ')' of the call.
        JSONObject json = new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
        // The copy goes under the app's files folder in courseId/typeId/objectId, here 7/2/9.
        File copy = new File(activity.getFilesDir(), "7/2/9/lesson.mp4");
        assertEquals(copy.getPath(), json.getString("path"));
        assertEquals(5, json.getLong("size"));
        assertEquals("abcde", new String(Files.readAllBytes(copy.toPath())));
        // The temp folder is removed after the completion call, so the test waits up to about a
        // second for it to go.
        for (int i = 0; i < 100 && temp().exists(); i++)
            Thread.sleep(10);
        assertFalse(temp().exists());
        // A finished download is also removed from the manager.
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void storagePermissionIsExplainedRequestedThenSentToSettings() {
        // No permission has been granted here, so the call first shows a dialog explaining why it
        // is needed.
        page(DOWNLOAD);
        assertEquals("Ok", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing Ok asks for the permission, which Robolectric records and also reports as a
        // started permission-request intent.
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        // A denial ends the download with reason permissionNotGranted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("app.downloadFailed({\"reason\":\"permissionNotGranted\"})", script());

        page(DOWNLOAD);
        // Pressing the negative button ends the download with the same failure.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("app.downloadFailed({\"reason\":\"permissionNotGranted\"})", script());

        webView.evaluateJavascript("", null); // so the same answer again is seen as new
        page(DOWNLOAD);
        // After a denial, the dialog's positive button reads Settings instead of Ok.
        assertEquals("Settings", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("app.downloadFailed({\"reason\":\"permissionNotGranted\"})", script());
        // Settings both fails the download and opens the app's details screen, addressed by a
        // package: URI.
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evlezo", settings.getDataString());
    }

    @Test
    public void grantedPermissionStartsTheDownloadAndCancelRemovesIt() throws InterruptedException {
        page(DOWNLOAD);
        // Ok asks for the permission, and granting it through onRequestPermissionsResult goes on
        // to enqueue the download.
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://127.0.0.1/media/lesson.mp4", request().getUri().toString());
        // Cancelling removes the one queued request from the manager.
        page("native://fn=cancelDownload");
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // Gives the background poll time to run after the cancel, before its last cursor is
        // checked.
        Thread.sleep(700);
        assertTrue(HostDownloads.cursor.isClosed()); // the poll stopped rather than read a removed download
    }

    @Test
    public void aFailedDownloadLeavesALaterOneRunning() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page(DOWNLOAD);
        // Two downloads are queued. The second (quiz) succeeds and the first (lesson) fails, so
        // the test shows that one failure does not stop the other.
        DownloadManager.Request first = HostDownloads.last;
        page(DOWNLOAD.replace("lesson", "quiz"));
        hostWrites("abcde", DownloadManager.STATUS_SUCCESSFUL);
        // Points request() back at the first download so the next hostWrites marks that one
        // failed.
        HostDownloads.last = first;
        hostWrites("ab", DownloadManager.STATUS_FAILED);
        // Waits for the failure answer first and then for the completion.
        await("app.downloadFailed");
        await("app.downloadCompleted");
        assertEquals("abcde", new String(Files.readAllBytes(new File(activity.getFilesDir(), "7/2/9/quiz.mp4").toPath())));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void failedDownloadTellsWhyAndDeletesTheTempFile() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Insufficient space is reported to the page as memoryFull.
        HostDownloads.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        page(DOWNLOAD);
        hostWrites("ab", DownloadManager.STATUS_FAILED);
        await("app.downloadFailed");
        assertEquals("app.downloadFailed({\"reason\":\"memoryFull\"})", script());
        // The partial temp file is deleted on failure.
        assertFalse(new File(temp(), "lesson.mp4").exists());

        // Any other reason, here an HTTP data error, is reported as an empty JSON object.
        HostDownloads.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        page(DOWNLOAD);
        hostWrites("ab", DownloadManager.STATUS_FAILED);
        webView.evaluateJavascript("", null); // so the next failure's answer is seen as new
        await("app.downloadFailed");
        assertEquals("app.downloadFailed({})", script());
        assertFalse(new File(temp(), "lesson.mp4").exists());

        assertTrue(new File(activity.getFilesDir(), "7/2/9/lesson.mp4").mkdirs()); // so the copy cannot be written
        page(DOWNLOAD);
        hostWrites("abcde", DownloadManager.STATUS_SUCCESSFUL);
        webView.evaluateJavascript("", null);
        // A copy that cannot be written is also reported as a failure with no reason, and the
        // request is still removed.
        await("app.downloadFailed");
        assertEquals("app.downloadFailed({})", script());
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void deleteRemovesOneObjectFolderOrEverything() throws IOException {
        // getDirectoryStructure creates the nested folders, so the files can be created in them at
        // once.
        File kept = new File(Utility.getDirectoryStructure(activity.getFilesDir(), "7", "2", "10"), "b.mp4");
        File gone = new File(Utility.getDirectoryStructure(activity.getFilesDir(), "7", "2", "9"), "a.mp4");
        assertTrue(kept.createNewFile() && gone.createNewFile() && temp().mkdirs());
        // With all three ids, only that object's folder is removed; the sibling 7/2/10 stays.
        page("native://fn=delete&courseId=7&typeId=2&objectId=9");
        assertFalse(gone.getParentFile().exists());
        assertTrue(kept.exists());
        // With no ids, every course folder and the temp folder are removed.
        page("native://fn=delete");
        assertFalse(kept.exists());
        assertFalse(temp().exists());
    }

    @Test
    public void folderStructureSkipsEmptySegmentsAndCopyAndDeleteWorkOnTrees() throws IOException {
        File root = Files.createTempDirectory("evlezo").toFile();
        // Empty and null segments are skipped, so 7, "", null, 9 gives root/7/9, and the folder is
        // created.
        File folder = Utility.getDirectoryStructure(root, "7", "", null, "9");
        assertEquals(new File(root, "7/9"), folder);
        assertTrue(folder.isDirectory());
        File source = new File(root, "lesson.mp4");
        Files.write(source.toPath(), "abc".getBytes());
        // A longer file already at the target is replaced, not partly overwritten, so reading it
        // back gives only abc.
        Files.write(new File(folder, "lesson.mp4").toPath(), "longer".getBytes());
        // copyFile takes a destination folder, keeps the source's name and returns the new file's
        // path.
        String copy = Utility.copyFile(source.getPath(), folder.getPath());
        assertEquals(new File(folder, "lesson.mp4").getPath(), copy);
        assertEquals("abc", new String(Files.readAllBytes(new File(copy).toPath())));
        // A missing source gives null rather than an exception.
        assertEquals(null, Utility.copyFile(new File(root, "missing").getPath(), folder.getPath()));
        // A non-empty tree is removed as a whole and reported with true.
        assertTrue(Utility.deleteAtPath(root.getPath()));
        assertFalse(root.exists());
    }

    /**
     * Each entry holds its own name as content, so the text of an unpacked file shows which entry
     * it came from.
     */
    private static File zip(File dir, String... entries) throws IOException {
        File zip = new File(dir, "course.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return zip;
    }

    @Test
    public void unzipUnpacksIntoTheTargetAndRefusesEntriesOutsideIt() throws IOException {
        File root = Files.createTempDirectory("evlezo").toFile();
        File target = new File(root, "out");
        // The target folder does not exist yet; unzip creates it along with the entry's
        // subfolders.
        Utility.unzip(zip(root, "index.html", "media/a.mp3"), target);
        assertEquals("media/a.mp3", new String(Files.readAllBytes(new File(target, "media/a.mp3").toPath())));
        assertTrue(new File(target, "index.html").isFile());
        try {
            // This entry would resolve outside the target, so unzip must throw IOException and
            // leave nothing written beside it.
            Utility.unzip(zip(root, "../out2/evil.txt"), target);
            throw new AssertionError("an entry outside the target was unpacked");
        } catch (IOException refused) {
            assertFalse(new File(root, "out2/evil.txt").exists());
        }
    }
}
