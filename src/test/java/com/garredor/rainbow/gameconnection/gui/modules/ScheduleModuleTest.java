/*
 * Checks how the schedule module groups the agenda: each adapter row is built fresh and its texts
 * collected, giving five rows. The running activity comes first with its remaining time, a coming
 * one shows its start time, and a finished group comes last. Tapping the first row then opens
 * ElementActivity on that activity.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.content.Intent;
import android.widget.ListView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScheduleModuleTest extends ModuleHarness {

    @Test
    public void scheduleGroupsTheAgendaAndOpensAnActivity() throws Exception {
        ScheduleModuleActivity schedule = openModule("Programme");
        waitForText(schedule, "Atelier poterie");
        ListView rows = (ListView) schedule.findViewById(R.id.list_main_layout);
        List<List<String>> cells = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null convertView builds a new row, so each list holds that row's texts alone.
            cells.add(texts(rows.getAdapter().getView(i, null, rows)));
        }
        assertEquals(5, cells.size());
        assertEquals("En cours", cells.get(0).get(0));
        assertEquals("Atelier poterie", cells.get(0).get(1));
        assertEquals("Temps restant", cells.get(0).get(2));
        // The remaining time depends on the clock at run time, so either the full hour or a minute
        // count is accepted.
        assertTrue(cells.get(0).get(3), cells.get(0).get(3).matches("1h 00min|\\d+ min"));
        assertEquals("Démonstration", cells.get(1).get(1));
        // A coming activity shows its start as hours and minutes, the hour with one or two digits.
        assertTrue(cells.get(1).get(2), cells.get(1).get(2).matches("\\d{1,2}:\\d\\d"));
        // The last row is the finished header with its one element.
        assertEquals("[Terminés, Conférence d'ouverture]", cells.get(4).toString());

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent details = nextStarted(schedule);
        assertEquals(ElementActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Atelier poterie", ((RB_Element) details.getSerializableExtra("AvailableObject")).getTitle());
    }
}
