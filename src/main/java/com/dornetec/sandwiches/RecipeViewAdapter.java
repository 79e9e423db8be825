/*
 * Binds recipe entities to grid cells built from the fragment_recipe layout, using its own nested
 * holder that adds a favorite marker, a matched-ingredients line and a reference to the bound
 * recipe. Each bind sets the title, shows the matched-ingredient count only when it is positive,
 * checks the favorite state with DataHelper, loads the preview image from the app assets and wires
 * a tap to the listener. The list it displays is the same instance the fragment passes in.
 */
package com.dornetec.sandwiches;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornetec.sandwiches.utils.DataHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RecipeEntity} and makes a call to the
 * specified {@link RecipeFragment.OnListFragmentInteractionListener}.
 */
public class RecipeViewAdapter extends RecyclerView.Adapter<RecipeViewAdapter.MasonryView> {

    /**
     * Assigned directly from the constructor argument, so it is the list instance the fragment
     * holds.
     */
    private final List<RecipeEntity> mValues;
    private final RecipeFragment.OnListFragmentInteractionListener mListener;
    private AssetManager assetManager;
    private Context context;

    public RecipeViewAdapter(ArrayList<RecipeEntity> items, RecipeFragment.OnListFragmentInteractionListener listener, Context contextFrom) {
        mValues = items;
        mListener = listener;
        context = contextFrom;
        assetManager = contextFrom.getResources().getAssets();
    }

    @NonNull
    @Override
    public MasonryView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_recipe, parent, false);
        return new MasonryView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MasonryView holder, int position) {
        // Stored on the holder so the click handler reports the recipe this cell currently shows,
        // not the one at a captured position.
        holder.item = mValues.get(position);
        holder.textView.setText(mValues.get(position).title);

        // Positive only for ingredient searches; for example 2 of 5 searched ingredients fills the
        // entries_title string with 2 and 5.
        if (mValues.get(position).includes_search_ingredients > 0) {
            holder.entries.setText(context.getString(R.string.entries_title, mValues.get(position).includes_search_ingredients, mValues.get(position).all_search_ingredients));
            holder.entries.setVisibility(View.VISIBLE);
        } else {
            holder.entries.setVisibility(View.GONE);
        }

        // Favorite state is read on every bind and written back into the entity, keeping its flag
        // current with DataHelper.
        if (DataHelper.isFavorite(mValues.get(position).getId(), context)) {
            holder.favorite.setVisibility(View.VISIBLE);
            mValues.get(position).favorite = true;
        } else {
            holder.favorite.setVisibility(View.GONE);
            mValues.get(position).favorite = false;
        }

        Drawable img = null;
        // The preview field is a path inside the app assets; try-with-resources closes the stream.
        try (InputStream stream = assetManager.open(mValues.get(position).preview)) {
            img = Drawable.createFromStream(stream, null);
            holder.imageView.setImageDrawable(img);
        } catch (IOException e) {
            // If the asset can't be opened, the rest of the bind, including setting the click
            // listener below, is skipped.
            return;
        }

        // A new listener is set on each bind, replacing the one from the cell's previous recipe.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.item, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * This nested class, not the top-level MasonryView, is the holder type the adapter uses.
     */
    public class MasonryView extends RecyclerView.ViewHolder {

        View view;
        ImageView imageView, favorite;
        TextView textView, entries;
        RecipeEntity item;

        public MasonryView(View itemView) {
            super(itemView);

            view = itemView;
            imageView = itemView.findViewById(R.id.recipe_list_preview_img);
            favorite = itemView.findViewById(R.id.favorite_item);
            textView = itemView.findViewById(R.id.recipe_list_preview_text);
            entries = itemView.findViewById(R.id.recipe_list_preview_text_entries);
        }
    }
}
