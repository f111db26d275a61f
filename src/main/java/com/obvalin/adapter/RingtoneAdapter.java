/*
 * Lists the device ringtones as choices for the notification sound, with a bundled default tone
 * first. getRingtoneList builds two parallel lists, display names and URI strings, in which index
 * 0 is the app's raw default tone. onBindViewHolder marks the row whose name equals the stored
 * tone name. A click stores that index's URI and name through AppManager, clears the messaging
 * service's cached notification and its static channel and manager, then calls
 * closeNotificationSoundChooser on the context. The click casts the context to SettingsActivity,
 * so the adapter has to be built with that activity.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.SettingsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.fcm.MyFirebaseMessagingService;

import java.util.ArrayList;

public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

    private ArrayList<String> mArrayList;
    private ArrayList<String> mFilteredList;
    private RingtoneManager ringtoneManager;
    private ArrayList<String> ringtoneNameList;
    private  ArrayList<String> ringtoneUriList;
    private Context context;
    private Constants.AppLanguage[] appLanguages;
    private AppManager appManager;


    public RingtoneAdapter(Context context) {
        this.context = context;
        // getRingtoneList runs twice; the second run rebuilds ringtoneNameList and
        // ringtoneUriList, so mFilteredList is the same object as ringtoneNameList and its indexes
        // line up with ringtoneUriList.
        this.mArrayList = getRingtoneList();
        this.mFilteredList = getRingtoneList();
        this.appManager = AppManager.getInstance();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_row, parent, false);
        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.tvRingtone.setText(mFilteredList.get(position));
        // The selection is matched by title, not URI, so rows with the same title are all shown
        // with the blue arrow.
        if (appManager.getNotificationToneName(context).equals(mFilteredList.get(position))) {
            holder.imgRightArrow.setImageResource(R.drawable.ic_right_traingle_blue);
        } else {
            holder.imgRightArrow.setImageResource(R.drawable.ic_right_triangle_black);
        }
        holder.rlRingtone.setOnClickListener(v -> {
            // The static channel and manager are set to null before the new tone is saved, so the
            // copies built for the old tone are not reused.
            MyFirebaseMessagingService.clearNotification(context);
            MyFirebaseMessagingService.notificationChannel = null;
            MyFirebaseMessagingService.notificationManager = null;
            // The URI and name come from the parallel lists at the bound position, which match
            // mFilteredList because they are the same lists.
            appManager.setNotificationTone(context, ringtoneUriList.get(position));
            appManager.setNotificationToneName(context, ringtoneNameList.get(position));
            ((SettingsActivity) context).closeNotificationSoundChooser(holder.tvRingtone.getText().toString());
        });
    }


    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }


    private ArrayList<String> getRingtoneList() {
        // The RingtoneManager is limited to TYPE_RINGTONE, so its cursor lists ringtones only and
        // not alarm or notification sounds.
        ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = ringtoneManager.getCursor();
        ringtoneUriList = new ArrayList<>();
        ringtoneNameList= new ArrayList<>();
        ringtoneNameList.add(Restring.getString(context,R.string.default_text));
        ringtoneUriList.add("android.resource://" + context.getPackageName() + "/" + R.raw.quite_impressed);
        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Log.e("getRingtoneList: ",notificationTitle);
            // getRingtoneUri takes the cursor's current row; adding "" turns the Uri into a
            // string, and a null Uri becomes "null".
            String notificationUri = ringtoneManager.getRingtoneUri(cursor.getPosition()) + "";
            Log.e("getRingtoneUriList: ",notificationUri);
            ringtoneNameList.add(notificationTitle);
            ringtoneUriList.add(notificationUri);
        }
        return ringtoneNameList;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvRingtone;
        private ImageView imgRightArrow;
        private RelativeLayout rlRingtone;

        ViewHolder(View view) {
            super(view);
            rlRingtone = (RelativeLayout) view.findViewById(R.id.rlRingtone);
            imgRightArrow = (ImageView) view.findViewById(R.id.imgRightArrow);
            tvRingtone = (TextView) view.findViewById(R.id.tvRingtone);
        }
    }

    /**
     * The callback takes the display name of the chosen tone.
     */
    public interface RingtoneSelected{
        void closeNotificationSoundChooser(String ringtoneName);
    }
}
