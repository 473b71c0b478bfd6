/*
 * Robolectric tests of the feedback and branch-list rules: a form with an unanswered rating is
 * refused, answers keep template order even when row views are recycled, the branch list filters
 * by name, and an invoice list with no invoices, or with a failing template endpoint, falls back
 * to empty content. Screens are built directly from intents made by to, and the shared helpers are
 * the static members of MoreJobsTest.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatia.hotpot.util.Connector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.calsatia.hotpot.MoreJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreRulesTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    @Before
    public void start() {
        // Started only to set up the app state; the main activity itself is not used here.
        AppHost.startMain();
    }

    /**
     * Explicit intent for cls with no extras; tests add extras such as index themselves.
     */
    private static Intent to(Class<?> cls) {
        return new Intent(app(), cls);
    }

    @Test
    public void incompleteFormIsRefused() {
        // Template 0 needs a branch, three ratings and a choice; the row 7 choice is answered here
        // but rating row 5 is not.
        ListView f = form(to(CommentActivity.class).putExtra("index", 0));
        CommentActivity c = (CommentActivity) f.getContext();
        f.performItemClick(row(f, 1), 1, 1);
        // The branch result is built by hand, with type, id and name extras, instead of coming
        // from a picker.
        shadowOf(c).receiveResult(last(), Activity.RESULT_OK, new Intent().putExtra("type", 1).putExtra("id", 101).putExtra("name", "เซ็นทรัลเวิลด์"));
        level(f, 3, R.id.best);
        level(f, 4, R.id.good);
        row(f, 5);   // the third rating is on screen, unanswered
        choose(f, 7, 0);
        int n = AppHost.BACKEND.comments().size();
        // Sending with a rating missing shows a toast, keeps the form open and sends nothing to
        // the backend.
        shadowOf(c).clickMenuItem(R.id.action_settings);
        assertEquals("กรุณาตอบแบบฟอร์มให้ครบทุกข้อ", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());
        assertEquals(n, AppHost.BACKEND.comments().size());
        level(f, 5, R.id.bad);
        // Once the third rating is set the send succeeds, and the untouched free-text answer is
        // sent as an empty string.
        assertEquals("[[0,1,3],\"เพื่อน\",\"\"]", submit(f).get("answer").toString());
    }

    @Test
    public void answersAreSentInTemplateOrderWithUntouchedFreeTextEmpty() {
        // Template 2 has a choice in row 1 and free text in rows 3 and 5.
        ListView f = form(to(CommentActivity.class).putExtra("index", 2));
        choose(f, 1, 1);
        View v = row(f, 3);
        ((EditText) v.findViewById(R.id.inputText)).setText("ช้า");
        f.getAdapter().getView(5, v, f);   // the field recycled for the next free-text row
        // Reusing v for row 5 must clear the text typed for row 3, while that text stays with row
        // 3 in the submitted answers.
        assertEquals("", text(v, R.id.inputText));
        assertEquals("[\"เมนูอาหาร\",\"ช้า\",\"\"]", submit(f).get("answer").toString());
    }

    @Test
    public void branchListFiltersByNameAndEmptyQueryShowsAll() {
        BranchListActivity bl = AppHost.build(BranchListActivity.class, to(BranchListActivity.class)).setup().get();
        settle();
        ListView lv = bl.findViewById(R.id.listView);
        // Twelve branches in all; five names contain the query, and an empty query brings back all
        // twelve.
        assertEquals(12, lv.getAdapter().getCount());
        search(bl, "เซ็นทรัล");
        assertEquals(5, lv.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(text(row(lv, i), R.id.title).contains("เซ็นทรัล"));
        }
        search(bl, "");
        assertEquals(12, lv.getAdapter().getCount());
    }

    @Test
    public void invoiceListWithoutInvoicesShowsOnlyOtherFeedbackRow() throws Exception {
        AppHost.newMember(true, null, 0);
        ChooseInvoiceActivity ci = AppHost.build(ChooseInvoiceActivity.class, to(ChooseInvoiceActivity.class)).setup().get();
        settle();
        ListView lv = ci.findViewById(R.id.listView);
        // With no invoices, only the text-only row remains.
        assertEquals(1, lv.getCount());
        assertEquals("แสดงความคิดเห็นอื่น ๆ", text(row(lv, 0), R.id.text1));
        Connector.API_END_POINT = AppHost.BACKEND.url() + "/none/";   // the comment endpoint answers 404
        RecyclerView rv = click(ci, 0, ChooseFormActivity.class).findViewById(R.id.recycleView);
        // Gives the failing template request time to finish; the template list stays empty rather
        // than failing.
        AppHost.idleFor(2000);
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
