/*
 * Shows a list of users as rows built from the one_user layout, each with a username and a profile
 * picture. The adapter keeps the list it is given, not a copy, so it reads whatever that list
 * holds at bind time. Picasso loads pictures from their URL, and a bundled placeholder stands in
 * where there is no picture to show.
 */
package com.selmefen.whoviewedmyprofile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmefen.whoviewedmyprofile.R;
import com.selmefen.whoviewedmyprofile.beans.MyInstagramUser;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyCustomListAdapter extends RecyclerView.Adapter<MyCustomListAdapter.CustomUserHolder> {

    /**
     * Read by position in onBindViewHolder. getItemCount returns its size, so valid positions run
     * from 0 to size - 1.
     */
    private List<MyInstagramUser> myInstagramUsers;
    private Context context;

    public MyCustomListAdapter(Context context, List<MyInstagramUser> myInstagramUsers){
        this.myInstagramUsers = myInstagramUsers;
        this.context = context;
    }


    @Override
    public CustomUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. Attaching
        // it here as well would throw when the RecyclerView tries to add it.
        View thisItemsView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_user, parent, false);
        return new CustomUserHolder(thisItemsView);
    }

    @Override
    public void onBindViewHolder(CustomUserHolder holder, int position) {
        MyInstagramUser thisUser = myInstagramUsers.get(position);
        // Every branch sets both the text and the image, so a recycled holder never keeps the
        // previous user's name or picture. Hidden users get the placeholder even when a picture
        // URL exists. A load still pending for the holder's previous user is cancelled first.
        Picasso.with(context).cancelRequest(holder.getImageView());
        if (thisUser.isHidden()) {
            holder.getTextView().setText(R.string.hidden_user_username);
            holder.getImageView().setImageResource(R.drawable.unknown_user);
        } else {
            holder.getTextView().setText(thisUser.getUsername());
            // An empty URL uses the placeholder and starts no network request. Picasso only gets
            // non-empty URLs from this branch.
            if(thisUser.getProfilePictureURL().isEmpty()){
                holder.getImageView().setImageResource(R.drawable.unknown_user);
            } else {
                Picasso.with(context).load(thisUser.getProfilePictureURL()).into(holder.getImageView());
            }
        }
    }

    @Override
    public int getItemCount() {
        return myInstagramUsers.size();
    }

    /**
     * Looks up both child views once, when the row is created, so that binding a recycled row does
     * not repeat findViewById.
     */
    public class CustomUserHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView imageView;

        public CustomUserHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.tv_one_user_username);
            imageView = v.findViewById(R.id.iv_one_user_profilepicture);
        }

        public TextView getTextView() {
            return textView;
        }
        public ImageView getImageView() {
            return imageView;
        }
    }
}
