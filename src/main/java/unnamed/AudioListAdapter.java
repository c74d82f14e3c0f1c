/*
 * Lists audio titles from a MediaStore cursor in a RecyclerView, with alternating row backgrounds.
 * Binding moves the shared cursor to each row and reads its TITLE. A tap moves the cursor to the
 * tapped row, reads the file path and a name, returns them as the extras "audiopath" and
 * "audioname" with RESULT_OK, and finishes the AudioSelectActivity context. The cursor's position
 * is shared state that every bind and click changes, so each read must move it first.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.AudioSelectActivity;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * May be null or closed; getItemCount then reports no rows, so nothing is bound.
     */
    private Cursor cursor;
    private Context context;

    int rowCount = 0;

    public AudioListAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    private void bindAudioItem(final int position, AudioViewHolder holder) {
        // Binding and clicks share one cursor, so it must be moved to this row before any read.
        cursor.moveToPosition(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor's projection has no
        // TITLE column.
        holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)));

        // onClick reads this position back to move the cursor.
        holder.cellLayout.setTag(position);

        if (position % 2 == 0) {
            holder.parentCell.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.parentCell.setBackgroundColor(Color.parseColor("#EEEEEE"));

        }

    }

    @Override
    public int getItemViewType(int position) {

        return 1;
    }

    private void bindHeader(AudioViewHolder holder) {

    }

    @Override
    public int getItemCount() {
        // A null or closed cursor gives 0 rows. Otherwise the count comes straight from the
        // cursor.
        return (cursor == null || cursor.isClosed() ? 0 : cursor.getCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(context).inflate(R.layout.row_audio_list, parent, false);
                holder = new AudioViewHolder(view);
                ((AudioViewHolder) holder).parentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
                ((AudioViewHolder) holder).cellLayout = (RelativeLayout) view.findViewById(R.id.rlGridCell);
                ((AudioViewHolder) holder).cellLayout.setOnClickListener(this);
                ((AudioViewHolder) holder).nameView = (CustomTextView) view.findViewById(R.id.tvDisplayName);
                break;
        }

        return holder;
    }

    /**
     * The row count shown comes from the new cursor's getCount, not from count.
     */
    public void swapCursor(Cursor mCursor, int count) {
        cursor = mCursor;
        notifyDataSetChanged();
        rowCount = count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AudioViewHolder instances.
        AudioViewHolder itemHolder = (AudioViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindAudioItem(position, itemHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(itemHolder);
        }
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout cellLayout;
        LinearLayout parentCell;
        CustomTextView nameView;

        public AudioViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlGridCell) {
            // Uses the tag set in bindAudioItem to move the cursor to the tapped row.
            cursor.moveToPosition(Integer.parseInt(String.valueOf(v.getTag())));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
            Intent i = new Intent();
            i.putExtra("audiopath", path);
            // Reads column 2 by position, so the name depends on the column order of the cursor's
            // projection.
            i.putExtra("audioname", cursor.getString(2));

            ((AudioSelectActivity) context).setResult(Activity.RESULT_OK, i);
            ((AudioSelectActivity) context).finish();
        }
    }

}
