/*
 * Robolectric tests of a project's attachments screen. main adds client Acme with projects Site
 * and Shop, each with one stored attachment, and waits for both project cards. open then clicks
 * Attach in the first card's popup menu and builds AttachmentsActivity from the intent that
 * starts. shown renders every adapter row as name, size and date text, so a whole list compares as
 * one string against concatenated row results.
 */
package com.nortaria.timetrackerlite.nortaria.attachments;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.*;
import android.widget.*;

import com.nortaria.timetrackerlite.MainActivity;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.TestUtil;
import com.nortaria.timetrackerlite.clients.Client;
import com.nortaria.timetrackerlite.database.*;
import com.nortaria.timetrackerlite.nortaria.data.AttachmentStore;
import com.nortaria.timetrackerlite.projects.ProjectItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** A project's attachments: opened from the card's Attach action, listed, added, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * A fixed timestamp for the stored files, so their expected date text is computed the same way
     * on each run.
     */
    private static final long DATE = 1709640000000L;
    private MainActivity act;
    private RecyclerView rv;
    private AttachmentsActivity screen;
    private ListView list;

    /** Acme's projects Site (with plan.pdf) and Shop (with other.txt). */
    private void main() {
        ClientTable.add(new Client("Acme"), null);
        // Both projects name client 1, the id the Acme row is expected to get.
        ProjectTable.addProject(new ProjectItem("Site", 1, "", 0, false, 10, 0, 0, false, 0, ""), null);
        ProjectTable.addProject(new ProjectItem("Shop", 1, "", 0, false, 10, 0, 0, false, 0, ""), null);
        // plan.pdf is filed under 1 and other.txt under 2, and the tests read them back with
        // getAttachments(0, 1) and getAttachments(0, 2).
        AttachmentStore.addAttachment("plan.pdf", 0, 1, "application/pdf", 2048, DATE, "file:///docs/plan.pdf");
        AttachmentStore.addAttachment("other.txt", 0, 2, "text/plain", 10, DATE, "file:///other.txt");
        // The launch waits until both projects are active, so the main list loads with both cards.
        TestUtil.waitFor(() -> new ProjectTable().countActiveProjects() == 2);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        rv = act.findViewById(R.id.rv);
        TestUtil.waitFor(() -> rv.getChildCount() == 2);
    }

    /**
     * Depth-first search that returns the first ListView under v, or null.
     */
    private static ListView menuList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = menuList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Opens the first card's popup and clicks the entry whose menu item id is itemId.
     */
    private void cardMenu(int itemId) {
        rv.getChildAt(0).findViewById(R.id.button_frame).performClick();
        shadowOf(getMainLooper()).idle();
        // The popup is a window of its own, the newest one the window manager holds, so its
        // ListView is looked up there.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
        ListView menu = menuList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) menu.performItemClick(menu.getChildAt(i), i, i);
        shadowOf(getMainLooper()).idle();
    }

    private void open() {
        main();
        cardMenu(R.id.action_attach);
        Intent intent = shadowOf(act).getNextStartedActivity();
        // The started intent marks the attachment target as a project.
        assertEquals(AttachmentTarget.Kind.Project, intent.getSerializableExtra("attachmentKind"));
        screen = Robolectric.buildActivity(AttachmentsActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.attachments_list);
        // Lets the list load its rows before the tests read them.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds one string from the list: each row's name, size and date text separated by spaces,
     * and each row ended by "|".
     */
    private String shown() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Asking the adapter for a new view per position reads every row, whatever is laid out
            // on screen.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.attachment_name, R.id.attachment_size, R.id.attachment_date})
                b.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.attachment_date ? "|" : " ");
        }
        return b.toString();
    }

    /**
     * Expected text of one row, formatted with the same file size, date and time formats the
     * screen uses, so it matches under any locale.
     */
    private String row(String name, long size, long date) {
        Date d = new Date(date);
        return name + " " + Formatter.formatFileSize(screen, size) + " " + DateFormat.getDateFormat(screen).format(d)
                + " " + DateFormat.getTimeFormat(screen).format(d) + "|";
    }

    @Test
    public void attachActionListsTheProjectsFilesUnderProjectAndClientNames() {
        open();
        // The title is the project name and the subtitle is its client's name.
        assertEquals("Site", screen.getTitle().toString());
        assertEquals("Acme", screen.getSupportActionBar().getSubtitle().toString());
        // Only Site's file is listed, and Shop's other.txt stays out.
        assertEquals(row("plan.pdf", 2048, DATE), shown());
    }

    @Test
    public void addStoresThePickedFileAndTheListShowsIt() throws Exception {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_attachment));
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The picker asks for content of any type.
        assertEquals(Intent.ACTION_GET_CONTENT + " */*", pick.getAction() + " " + pick.getType());
        File file = new File(screen.getCacheDir(), "notes.txt");
        // 1500 bytes, so the stored size can be checked exactly.
        Files.write(file.toPath(), new byte[1500]);
        // The stored date must not be earlier than this moment, which shows the file is dated when
        // it is added.
        long before = System.currentTimeMillis();
        shadowOf(screen).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The new file comes first among Site's attachments, and the list shows it above plan.pdf.
        AttachmentStore.Attachment added = AttachmentStore.getAttachments(0, 1).get(0);
        assertEquals("notes.txt 1500 " + Uri.fromFile(file), added.getName() + " " + added.getSize() + " " + added.getUri());
        assertEquals(true, added.getDate() >= before);
        assertEquals(row("notes.txt", 1500, added.getDate()) + row("plan.pdf", 2048, DATE), shown());
    }

    @Test
    public void tappingAnAttachmentOpensItOrSaysNoAppCan() throws Exception {
        open();
        // With no app able to view the file, the tap only shows a toast.
        list.performItemClick(null, 0, 0);
        assertEquals(screen.getString(R.string.attachments_no_viewer), ShadowToast.getTextOfLatestToast());
        // Registering an activity with an ACTION_VIEW filter for application/pdf in the default
        // category lets the same tap resolve and start it.
        ComponentName viewer = new ComponentName("a", "a.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        // The view intent carries the stored URI and MIME type.
        assertEquals(Intent.ACTION_VIEW + " file:///docs/plan.pdf application/pdf",
                view.getAction() + " " + view.getData() + " " + view.getType());
    }

    @Test
    public void longPressDeletesTheAttachmentAfterConfirmation() {
        open();
        // A long press asks for confirmation, and the positive button deletes the attachment.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Site's list is empty afterwards, while Shop's attachment is kept.
        assertEquals("", shown());
        assertEquals(0, AttachmentStore.getAttachments(0, 1).size());
        assertEquals(1, AttachmentStore.getAttachments(0, 2).size());
    }
}
