/*
 * Tests the clients screen with real activities under Robolectric. Rows are inserted straight into
 * the database, and the list is opened from the drawer. The editor is started for a result, and
 * that result is handed back to the list by hand. Taps are sent to the RecyclerView as raw touch
 * events. Loading and writes happen off the main thread, so checks wait with waitFor, which idles
 * the main looper between attempts. The delete warning is also built directly from ClientTable,
 * and pick mode is checked for returning the tapped client.
 */
package com.nortaria.timetrackerlite.clients;

import static android.os.Looper.getMainLooper;
import static com.nortaria.timetrackerlite.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.MainActivity;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.database.ClientTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Clients: list, add, rename, swipe delete with undo or warning, pick. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * A clientId of 0 leaves the clientid column out, giving a row with no client. The database's
     * insert result is returned and used as the new row id.
     */
    private static long insert(String table, String name, long clientId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        if (clientId != 0) values.put("clientid", clientId);
        return App.getDatabase().insert(table, null, values);
    }

    /** Opens the clients screen from MainActivity's drawer. */
    private static ClientsActivity openClients() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_clients));
        // The list is launched with the exact intent the drawer started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ClientsActivity.class, intent).setup().get();
    }

    private static List<String> names(Activity activity) {
        // Only children attached to the RecyclerView are read, so this returns the rows laid out
        // on screen, not the adapter's whole data.
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.client_name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, int position) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // findViewByPosition returns a row only once it is laid out; callers wait for the list
        // before tapping.
        View row = rv.getLayoutManager().findViewByPosition(position);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and then UP at the same instant, 5 px inside the row's top-left corner, reach
            // the item's click handling the way a quick tap would.
            rv.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 5, row.getTop() + 5, 0));
        }
    }

    /** Runs the editor the list started for a result. */
    private static ClientActivity editor(ClientsActivity list) {
        // peek leaves the request in the queue, so save can still take it with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(ClientActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ClientActivity.class, intent).setup().get();
    }

    /** Types the name into the editor and saves; a result goes back to the list. */
    private static void save(ClientsActivity list, ClientActivity editor, String name) {
        // The request is taken before saving, because receiveResult needs the original intent to
        // match it. A result is delivered only if saving finished the editor; a rejected name
        // leaves the list without one.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        ((EditText) editor.findViewById(R.id.name_edit)).setText(name);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        if (editor.isFinishing()) {
            shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
    }

    @Test
    public void emptyListShowsHelpThenAddShowsEveryClientByName() {
        ClientsActivity list = openClients();
        // The list loads in the background, so the empty state is waited for rather than asserted
        // at once.
        waitFor(() -> list.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.help_clients),
                ((TextView) list.findViewById(R.id.empty_state_text)).getText().toString());

        // Beta goes straight into the database while Alpha goes through the editor. The final
        // order shows the list is sorted by name whichever way a row arrived.
        insert("clients", "Beta", 0);
        list.findViewById(R.id.fab).performClick();
        save(list, editor(list), "Alpha");
        waitFor(() -> names(list).equals(List.of("Alpha", "Beta")));
        assertEquals(View.GONE, list.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void blankNameShowsErrorAndKeepsEditorOpen() {
        ClientsActivity list = openClients();
        list.findViewById(R.id.fab).performClick();
        ClientActivity editor = editor(list);
        // A name made only of spaces counts as blank.
        save(list, editor, "   ");
        assertFalse(editor.isFinishing());
        assertEquals(list.getString(R.string.err_msg_name),
                String.valueOf(((TextInputLayout) editor.findViewById(R.id.input_layout_name)).getError()));
    }

    @Test
    public void tapOpensClientWithItsNameAndSaveRenamesIt() {
        insert("clients", "Acme", 0);
        ClientsActivity list = openClients();
        waitFor(() -> names(list).equals(List.of("Acme")));
        tap(list, 0);
        ClientActivity editor = editor(list);
        EditText name = editor.findViewById(R.id.name_edit);
        waitFor(() -> {
            // Each round also moves the looper clock 60 ms forward, so delayed posts run before
            // the name is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60));
            return name.getText().toString().equals("Acme");
        });
        save(list, editor, "Acme Ltd");
        waitFor(() -> names(list).equals(List.of("Acme Ltd")));
    }

    @Test
    public void swipeDeletesWithUndoButKeepsAClientInUse() {
        insert("clients", "Free", 0);
        long used = insert("clients", "Used", 0);
        insert("projects", "Site", used);
        insert("jobs", "Fix", used);
        ClientsActivity list = openClients();
        waitFor(() -> names(list).size() == 2);
        RecyclerView rv = list.findViewById(R.id.rv);
        ClientsAdapter adapter = (ClientsAdapter) rv.getAdapter();

        // Position 1 is Used, because the list is sorted by name. The client is referenced by a
        // project and a job, so a dialog explains why it can't be deleted and the list keeps both
        // rows.
        adapter.onItemSwipe(1, ItemTouchHelper.LEFT);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(list.getString(R.string.unable_delete)));
        assertTrue(message, message.contains(list.getString(R.string.project) + " 'Site'"));
        assertTrue(message, message.contains(list.getString(R.string.jobs)));
        assertEquals(List.of("Free", "Used"), names(list));

        adapter.onItemSwipe(0, ItemTouchHelper.LEFT);
        // Free disappears from the list at once, with an undo action in the snackbar.
        waitFor(() -> names(list).equals(List.of("Used")) && list.findViewById(R.id.snackbar_action) != null);
        // The wait ensures the delete has reached the table before undo. The click then has to
        // restore a row that is really gone.
        waitFor(() -> new ClientTable().getAllRecords(0, 0, null).size() == 1);
        list.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> names(list).equals(List.of("Free", "Used")));
    }

    @Test
    public void warningNamesEachProjectOnceAndJobsOnce() {
        long used = insert("clients", "Used", 0);
        // P1 is inserted twice, and the warning must still name it only once.
        for (String name : new String[]{"P1", "P2", "P1"}) insert("projects", name, used);
        insert("jobs", "a", used);
        insert("jobs", "b", used);
        // A limit of -1 keeps trailing empty strings, so a final separator appears as an empty
        // line and counts towards the five lines checked.
        List<String> lines = Arrays.asList(ClientTable.getDeleteWarning(used).split(System.lineSeparator(), -1));
        String project = App.getContext().getString(R.string.project);
        assertEquals(lines.toString(), 5, lines.size());
        assertTrue(lines.toString(), lines.containsAll(List.of("", App.getContext().getString(R.string.jobs),
                project + " 'P1'", project + " 'P2'")));
        // A client with no projects or jobs gets no warning at all.
        assertNull(ClientTable.getDeleteWarning(insert("clients", "Free", 0)));
    }

    @Test
    public void deletingTheLastClientShowsTheHelpAgain() {
        insert("clients", "Only", 0);
        ClientsActivity list = openClients();
        waitFor(() -> names(list).size() == 1);
        ((ClientsAdapter) ((RecyclerView) list.findViewById(R.id.rv)).getAdapter()).onItemSwipe(0, ItemTouchHelper.LEFT);
        // Swiping away the only client brings back the empty state and its help.
        waitFor(() -> list.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), names(list));
    }

    @Test
    public void pickModeReturnsTappedClientsIdAndName() {
        long id = insert("clients", "Acme", 0);
        // The pick extra turns a tap into a result for the caller instead of opening the editor.
        ClientsActivity list = Robolectric.buildActivity(ClientsActivity.class,
                new Intent(App.getContext(), ClientsActivity.class).putExtra("pick", true)).setup().get();
        waitFor(() -> names(list).size() == 1);
        tap(list, 0);
        // The tap finishes the list with RESULT_OK and returns the client's id and name as extras.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(id, shadowOf(list).getResultIntent().getLongExtra("id", 0));
        assertEquals("Acme", shadowOf(list).getResultIntent().getStringExtra("name"));
    }
}
