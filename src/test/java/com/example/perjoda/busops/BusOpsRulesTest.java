package com.example.perjoda.busops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.perjoda.App;
import com.example.perjoda.printing.EscPos;
import com.example.perjoda.stub.Db;
import com.example.perjoda.stub.Res;
import com.example.perjoda.ui.busops.BusOperationsActivity;
import com.example.perjoda.util.Format;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BusOpsRulesTest {

    private static final String RULE = "--------------------------------\n";

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @After
    public void tearDown() throws Exception {
        App.stop();
    }

    @Test
    public void escPosSlipLayout() {
        byte[] slip = EscPos.rolloutSlip("Première · trip", "Bus 7",
                new String[][] {{"Driver", "José Cruz"}, {"Fuel", " "}, {"Remarks", null}, {"Recorded by", "Ana — Lopez"}},
                "Ref BO-7");
        assertEquals("\u001b@\u001ba\u0001\u001bE\u0001PERJODA\nPREMIERE - TRIP\n\u001bE\u0000" + RULE
                + "\u001d!\u0011Bus 7\n\u001d!\u0000" + RULE
                + "\u001ba\u0000Driver     Jose Cruz\nRecorded by Ana - Lopez\n" + RULE
                + "\u001ba\u0001Ref BO-7\n\u001bd\u0003", new String(slip, StandardCharsets.US_ASCII));
    }

    @Test
    public void boardStatesFollowCutoffAndLastEvent() {
        Db db = App.server.db();
        // The earliest cutoff of the operational day: bus 101's first trip of the seed came after it.
        Res.put(db.settings(), "busops_cutoff", "04:00");
        Activity board = Board.open("opsstaff", "Staff@123");
        assertTrue(App.screen(board), App.screen(board).contains("| Late · 4:00 am |"));
        assertEquals("101 | Late | First trip " + BusOpsTest.at(6) + " | Andres Villar · Juan Cruz", Board.row(board, "101"));
        App.click(board, "104");
        assertTrue(Board.dialog(), Board.dialog().contains("| Last trip | Back in service | Note"));
        App.dialog().dismiss();
        App.click(board, "105");
        assertEquals("105 | In maintenance", Board.dialog());
        App.dialog().dismiss();

        // The latest cutoff of the operational day: 03:59 of the next calendar day.
        Res.put(db.settings(), "busops_cutoff", "03:59");
        String now = Db.now();
        db.insert("busops", Res.obj("bus_id", 4, "event_type", "last_trip", "event_time", now,
                "op_date", Db.opDay(0), "terminal_id", 1, "driver_id", 4, "conductor_id", 4, "recorded_by", 6));
        db.insert("busops", Res.obj("bus_id", 3, "event_type", "first_trip", "event_time", now,
                "op_date", Db.opDay(0), "terminal_id", 2, "driver_id", 3, "conductor_id", 3, "recorded_by", 6));
        board = App.open(BusOperationsActivity.class);
        assertTrue(App.screen(board), App.screen(board).contains("| 1 | Not out | 3 | Rolled out |"));
        assertEquals("101 | Out | First trip " + BusOpsTest.at(6) + " | Andres Villar · Juan Cruz", Board.row(board, "101"));
        assertEquals("102 | Not out | Waiting to roll out | NBC 1022", Board.row(board, "102"));
        assertEquals("104 | Garaged | Last trip · " + Format.time(now) + " | Danilo Ocampo · Rosa Domingo | First trip "
                + BusOpsTest.at(7),
                Board.row(board, "104"));
        App.click(board, "104");
        assertTrue(Board.dialog(), Board.dialog().contains("| Breakdown | Note"));
        assertFalse(Board.dialog(), Board.dialog().contains("| Last trip |"));
        App.dialog().dismiss();

        // One bus left waiting: the FAB goes straight to its rollout, without a picker.
        App.click(board, "Record first trip");
        assertTrue(Board.dialog(), Board.dialog().startsWith("Roll out bus 102 | NBC 1022"));
    }
}
