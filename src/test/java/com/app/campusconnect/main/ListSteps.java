package com.app.campusconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.campusconnect.api.RetrofitClient;
import com.app.campusconnect.testutil.StandIn;

import java.util.ArrayList;
import java.util.List;


/**
 * Shared steps of the Lost & Found and Complaints tests: reading list rows and checking uploads.
 */
final class ListSteps {

    private ListSteps() {
    }

    /** The row views of the list, in order; null for a row not laid out yet. */
    static List<RecyclerView.ViewHolder> rows(Activity a, int recyclerId) {
        RecyclerView list = a.findViewById(recyclerId);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(list.findViewHolderForAdapterPosition(i));
        return rows;
    }

    /** The text of view textId in each row of the list. */
    static List<String> texts(Activity a, int recyclerId, int textId) {
        List<String> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder h : rows(a, recyclerId)) {
            texts.add(h == null ? null : ((TextView) h.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Asserts that url is the public URL of a stored object of bucket holding size bytes. */
    static void assertUploaded(String bucket, String url, long size) {
        String prefix = RetrofitClient.BASE_URL + "storage/v1/object/public/" + bucket + "/";
        assertTrue(url, url.startsWith(prefix));
        assertEquals((int) size, StandIn.rows("SELECT length(data) AS n FROM storage.objects WHERE bucket = ? AND path = ?",
                bucket, url.substring(prefix.length())).get(0).get("n"));
    }


}
