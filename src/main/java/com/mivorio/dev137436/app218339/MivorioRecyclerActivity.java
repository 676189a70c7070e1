/*
 * Base class for list pages. Its layout holds a RecyclerView with a linear layout, a divider
 * decoration and one adapter. The loader's owner passes each new Cursor to swapCursor. The adapter
 * reads each row's columns by name, and a tapped row reads that row's video id and opens its watch
 * address.
 */
package com.mivorio.dev137436.app218339;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mivorio.dev137436.app218339.YouTubeContract.Videos;

/**
 * Base of list pages: a RecyclerView showing the videos of a Cursor (title, date, description and
 * thumbnail), set through swapCursor; a tapped row opens its video.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
    /**
     * The adapter is created with the activity, so swapCursor works both before and after onCreate
     * attaches it to the view.
     */
    private final VideoAdapter adapter = new VideoAdapter();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.recycler_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate calls setContentView(), so the recycler view exists when findViewById
        // runs below.
        super.onCreate(savedInstanceState);

        final RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the rows of the given cursor (null: none). The cursor's owner, the loader, closes it.
     */
    void swapCursor(final Cursor cursor)
    {
        // Any row may have changed, so every row is redrawn; the previous cursor is not closed
        // here.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the video's watch address in the app that takes it (the YouTube app, else a browser).
     */
    private void openVideo(final String videoId)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
        catch (ActivityNotFoundException e)
        {
            // This runs when no installed app handles the view intent; the short toast uses the
            // application context.
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoHolder>
    {
        Cursor cursor;

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final VideoHolder holder = new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
            // A tapped row opens its video.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // getAdapterPosition returns -1 for a holder that is not bound, and
                    // moveToPosition(-1) returns false, so such a tap, like one with a null
                    // cursor, does nothing.
                    if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition()))
                    {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor
                        // has no video id column.
                        openVideo(cursor.getString(cursor.getColumnIndexOrThrow(Videos.VIDEO_ID)));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(VideoHolder holder, int position)
        {
            // Rows are bound only while getItemCount is above zero, so the cursor is non-null
            // here.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(Videos.TITLE)));
            holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow(Videos.PUBDATE)));
            holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow(Videos.DESCRIPTION)));
            // Glide ties this load to the activity's lifecycle and puts the image from the THUMB
            // column's address into the row.
            Glide.with(MivorioRecyclerActivity.this).load(cursor.getString(cursor.getColumnIndexOrThrow(Videos.THUMB))).into(holder.thumbnail);
        }

        @Override
        public int getItemCount()
        {
            // A null cursor shows an empty list, so the page can show before the loader delivers
            // its data.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private static class VideoHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerItem
    {
        final ImageView thumbnail;
        final TextView title;
        final TextView date;
        final TextView description;

        VideoHolder(View view)
        {
            super(view);
            // Each view is looked up once per holder and reused whenever the row is recycled.
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            description = view.findViewById(R.id.description);
        }

        @Override
        public boolean isDividerEnabled()
        {
            // Every video row reports itself to SelectiveDividerItemDecoration as one that takes a
            // divider.
            return true;
        }
    }
}
