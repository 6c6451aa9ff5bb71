/*
 * Lists users in one_user_unfollower rows, each with a name, a picture and a button that follows
 * or unfollows that user. The user's canBeFollowed flag chooses both the button label and the
 * action a tap starts. A tap starts a background task with the row's position. On success the task
 * flips the flag and asks UnfollowersActivity and NonFollowersActivity to refresh. On failure it
 * shows a toast. The binding code, the click listeners and both tasks all read and write the same
 * myInstagramUsers list by position.
 */
package com.selmefen.whoviewedmyprofile.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmefen.whoviewedmyprofile.MyApp;
import com.selmefen.whoviewedmyprofile.NonFollowersActivity;
import com.selmefen.whoviewedmyprofile.R;
import com.selmefen.whoviewedmyprofile.UnfollowersActivity;
import com.selmefen.whoviewedmyprofile.beans.MyInstagramUser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import me.postaddict.instagramscraper.exception.InstagramException;

public class MyUnfollowerListAdapter extends RecyclerView.Adapter<MyUnfollowerListAdapter.CustomUserHolder> {

    private List<MyInstagramUser> myInstagramUsers;
    private Context context;

    public MyUnfollowerListAdapter(Context context, List<MyInstagramUser> myInstagramUsers){
        this.myInstagramUsers = myInstagramUsers;
        this.context = context;
    }

    @Override
    public CustomUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View thisItemsView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_user_unfollower, parent, false);
        return new CustomUserHolder(thisItemsView);
    }

    @Override
    public void onBindViewHolder(CustomUserHolder holder, int position) {
        MyInstagramUser thisUser = myInstagramUsers.get(position);
            holder.getTextView().setText(thisUser.getUsername());
            // Any exception thrown while starting the image request is dropped, so the button
            // label below is still set for this row.
            try {
                Picasso.with(context).load(thisUser.getProfilePictureURL()).into(holder.getImageView());
            } catch (Exception e){
            }

            // If the flag is true the label reads Follow, otherwise Unfollow. The click handler
            // tests the same flag, so the label and the action stay in step.
            if(thisUser.isCanBeFollowed()){
                holder.getButton().setText(R.string.unfollowers_one_user_follow_button);
            } else {
                holder.getButton().setText(R.string.unfollowers_one_user_unfollow_button);
            }
    }

    /**
     * Swaps the backing list without notifying the RecyclerView. The rows change only when a
     * notify call happens elsewhere, and until then the item count and the positions come from the
     * new list.
     */
    public void updateList(List<MyInstagramUser> unfollowers) {
        this.myInstagramUsers = unfollowers;
    }

    @Override
    public int getItemCount() {
        return myInstagramUsers.size();
    }

    public class CustomUserHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView imageView;
        private final Button button;


        public CustomUserHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.tv_one_user_unfollower_username);
            imageView = v.findViewById(R.id.iv_one_user_unfollower_profilepicture);
            button = v.findViewById(R.id.btn_one_user_unfollower_unfollow);
            // The listener is attached once for each holder. It reads getAdapterPosition at click
            // time, so a recycled holder acts on the row it currently shows. The same position
            // goes to the task, which looks the user up again in the background.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(myInstagramUsers.get(getAdapterPosition()).isCanBeFollowed()){
                        new FollowUser().execute(getAdapterPosition());
                    } else {
                        new UnfollowUser().execute(getAdapterPosition());
                    }
                }
            });
        }

        public TextView getTextView() {
            return textView;
        }
        public ImageView getImageView() {
            return imageView;
        }
        public Button getButton() {
            return button;
        }
    }

    /**
     * Unfollows off the UI thread. The row position is the single argument and is kept in
     * accountNumber for onPostExecute. A failed request leaves the row as it was.
     */
    private class UnfollowUser extends AsyncTask<Integer, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these two steps in that
         * order, so the value is set before it is read.
         */
        private Integer accountNumber;
        /**
         * Serves as the success marker. Any non-null return means the request went through, and
         * null means one of the caught exceptions happened.
         */
        private String result = "";

        @Override
        protected String doInBackground(Integer... positions) {
            try {
                accountNumber = positions[0];
                // The id is stored as a String and turned into a long for the request.
                MyApp.myInstagram.unfollowUserById(Long.parseLong(myInstagramUsers.get(accountNumber).getId()));
            } catch (IOException e) {
                Log.d(MyApp.TAG, "FillLastUnfollowersDataIOException:e: ", e);
                return null;
            } catch (InstagramException e) {
                Log.d(MyApp.TAG, "FillLastUnfollowersDataInstagramException:e: ", e);
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(context, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // After an unfollow the flag becomes true, so the row now offers Follow. Each
                // screen refresh sits in its own try, so an exception from one is logged and the
                // other still runs.
                myInstagramUsers.get(accountNumber).setCanBeFollowed(true);
                UnfollowersActivity.getInstance().updateList();
            } catch (Exception e){
                Log.d(MyApp.TAG, "onPostExecute: "+e);
            }
            try {
                NonFollowersActivity.getInstance().updateList();
            } catch (Exception e){
                Log.d(MyApp.TAG, "onPostExecute: "+e);
            }
        }
    }

    /**
     * Mirror of UnfollowUser. On success the flag becomes false, so the row offers Unfollow
     * again.
     */
    private class FollowUser extends AsyncTask<Integer, Void, String> {

        private Integer accountNumber;
        private String result = "";

        @Override
        protected String doInBackground(Integer... positions) {
            try {
                accountNumber = positions[0];
                // Same lookup and parse as in UnfollowUser, but this call follows the user
                // instead.
                MyApp.myInstagram.followUserById(Long.parseLong(myInstagramUsers.get(accountNumber).getId()));
            } catch (IOException e) {
                Log.d(MyApp.TAG, "FillLastUnfollowersDataIOException:e: ", e);
                return null;
            } catch (InstagramException e) {
                Log.d(MyApp.TAG, "FillLastUnfollowersDataInstagramException:e: ", e);
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(context, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Setting the flag back to false makes the button read Unfollow after the screens
                // refresh.
                myInstagramUsers.get(accountNumber).setCanBeFollowed(false);
                UnfollowersActivity.getInstance().updateList();
            } catch (Exception e){
                Log.d(MyApp.TAG, "onPostExecute: "+e);
            }
            try {
                NonFollowersActivity.getInstance().updateList();
            } catch (Exception e){
                Log.d(MyApp.TAG, "onPostExecute: "+e);
            }
        }
    }

}
