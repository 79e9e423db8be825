/*
 * Holds the preview image and caption views of one recipe grid cell, looked up once from the
 * inflated item layout so binding code can reuse them.
 */
package com.dornetec.sandwiches;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MasonryView extends RecyclerView.ViewHolder {

    ImageView imageView;
    TextView textView;

    public MasonryView(View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.recipe_list_preview_img);
        textView = itemView.findViewById(R.id.recipe_list_preview_text);
    }
}
