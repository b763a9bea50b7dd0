/*
 * Pairs an AsyncQueryHandler over the car connection content provider with a receiver that starts
 * a new query on each broadcast. The answer arrives in onQueryComplete, which writes type for
 * other code to read. Registering receiver and starting the first query are left to the caller.
 */
package w2;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Whether the phone is connected to a car head unit (Android Auto): the vehicle screen registers
 * receiver for the car connection broadcast and queries uri; each answer sets type (0 not
 * connected, 1 a native car system, 2 projection). Each broadcast queries again.
 */
public final class CarConnectionMonitor {
    /**
     * The token passed with every query; onQueryComplete does not check it.
     */
    public static final int QUERY_TOKEN = 42;
    public static final String COLUMN = "CarConnectionState";

    public final Context context;
    public final Uri uri = new Uri.Builder().scheme("content").authority("androidx.car.app.connection").build();
    public final AsyncQueryHandler queryHandler;
    public final BroadcastReceiver receiver;
    /**
     * volatile, so readers on other threads see the latest answer.
     */
    public volatile int type;

    public CarConnectionMonitor(Context context) {
        this.context = context;
        queryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A null cursor, a missing column or an empty result all leave 0.
                int connectionType = 0;
                if (cursor != null) {
                    int column = cursor.getColumnIndex(COLUMN);
                    // Only the first row is read.
                    if (column >= 0 && cursor.moveToNext()) connectionType = cursor.getInt(column);
                    // The cursor is closed here once read, because the query result is handed over
                    // to this callback.
                    cursor.close();
                }
                type = connectionType;
            }
        };
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The query has no selection or sort, and its projection is only the state column.
                queryHandler.startQuery(QUERY_TOKEN, null, uri, new String[]{COLUMN}, null, null, null);
            }
        };
    }
}
