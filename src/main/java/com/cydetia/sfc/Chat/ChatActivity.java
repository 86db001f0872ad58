/*
 * Shows one chat conversation. It loads a UserChatGroup by object id in the background, puts one
 * ChatListFragment in the container, and sends text or picture messages through the
 * "sendChatMessage" cloud function. Each send first adds a local Chat with a "local_" id to the
 * fragment, and removes it again if the cloud call fails. Pictures come from a chooser that offers
 * both camera and gallery; a picture that returns before the group has loaded is parked in
 * mPendingPicture. An "LBChatMessage" local broadcast makes the fragment refresh and resets the
 * unread counter.
 */
package com.cydetia.sfc.Chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Callback.Callback;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;
import com.cydetia.sfc.Utils.Tools.LBMediaUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own TextWatcher so the send button is enabled only while the message field holds
 * text.
 */
public class ChatActivity extends LBActivity implements TextWatcher {

    /**
     * Intent extra whose string, when present, prefills the message field as soon as the activity
     * is created.
     */
    public static final String MESSAGE_EXTRA_KEY = "new_message";

    /**
     * Null until the background query in onCreate succeeds. getToolbarTitle, sendMessage and
     * sendPictureToParse all dereference it, so they are only usable after loading.
     */
    public UserChatGroup dataObject;
    /**
     * Object id of the UserChatGroup to load: taken from the intent on first launch, and from the
     * saved bundle after recreation.
     */
    private String mObjectId;

    // chat
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    // chat fragments
    private ArrayList<ChatListFragment> mCachedFragment;

    /**
     * Send button wrapper, disabled at creation and toggled by afterTextChanged.
     */
    private MaterialRippleLayout mSendMRL;
    private MaterialRippleLayout mAttachMRL;

    private EditText mEditText;

    /**
     * File URI handed to camera apps as EXTRA_OUTPUT. It is saved in the instance state because
     * onActivityResult reads it for camera results, which can arrive in a recreated activity.
     */
    private Uri outputFileUri;
    /**
     * Compressed JPEG from a picture result that came back while dataObject was still null. The
     * load callback sends it and then clears it.
     */
    private ByteArrayOutputStream mPendingPicture;
    private static final int SELECT_PICTURE = 1;
    /**
     * Request code for WRITE_EXTERNAL_STORAGE, shared by picture sending and openPicture.
     * onRequestPermissionsResult uses mPictureURL/mPictureByte to tell which of the two asked.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE = 10;

    private ProgressDialog mProgressDialog;

    /**
     * Picture to open in openPicture. It is not assigned anywhere in this class; openPicture or a
     * denied permission clears it back to null.
     */
    public String mPictureURL;
    public byte[] mPictureByte;
    /**
     * Registered at most once, after the group loads, and unregistered in onDestroy.
     */
    private GroupChatChangedReceiver mGroupChatChangedReceiver;

    //-----------------------------
    // Overriding
    //-----------------------------


    protected int getLayout() {
        return R.layout.activity_chat;
    }

    /**
     * Uses the pseudonym of the first other user. It falls back to the generic title when that
     * list is null or empty, and requires dataObject to be loaded.
     */
    protected String getToolbarTitle() {
        return (dataObject.otherUser() != null && dataObject.otherUser().size() > 0) ? User.pseudo(dataObject.otherUser().get(0)) : getString(R.string.chat_title_messages);
    }


    //-----------------------------
    // Activity cycle
    //-----------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Action Bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // API 23 and up provide Context.getDrawable/getColor; older versions take the
            // Resources variants. Both branches tint the back arrow with the action color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable drawable = this.getDrawable(R.mipmap.back_arrow);
                if (drawable != null) {
                    drawable.setColorFilter(this.getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(drawable);
                }
            } else {
                Drawable drawable = getResources().getDrawable(R.mipmap.back_arrow);
                if (drawable != null) {
                    drawable.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(drawable);
                }
            }
            // The built-in title is cleared because the name is shown in the separate
            // toolbar_title view once the group loads.
            getSupportActionBar().setTitle(null);
        }

        mAttachMRL = (MaterialRippleLayout) findViewById(R.id.attachMRL);
        mSendMRL = (MaterialRippleLayout) findViewById(R.id.sendMRL);
        // Nothing can be sent until text is typed; afterTextChanged turns these back on.
        mSendMRL.setEnabled(false);
        mSendMRL.setClickable(false);
        mSendMRL.setFocusable(false);

        mAttachMRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPicture();
            }
        });
        mSendMRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        mEditText = (EditText) findViewById(R.id.edit_text);
        mEditText.addTextChangedListener(this);
        ImageView sendImageView = (ImageView)findViewById(R.id.send);
        ImageView attachImageView = (ImageView)findViewById(R.id.attach);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sendImageView.setColorFilter(ChatActivity.this.getColor(R.color.chat_icon));
            attachImageView.setColorFilter(ChatActivity.this.getColor(R.color.primary));
        } else {
            sendImageView.setColorFilter(ChatActivity.this.getResources().getColor(R.color.chat_icon));
            attachImageView.setColorFilter(ChatActivity.this.getResources().getColor(R.color.primary));
        }

        // Show progress until the chat group is loaded
        findViewById(R.id.main_content).setVisibility(View.GONE);
        findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

        // After recreation both the group id and the pending camera file URI come back from the
        // bundle keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mObjectId = savedInstanceState.getString("objectId");
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
        } else {
            mObjectId = getIntent().getStringExtra("objectId");
        }

        // Data loading
        UserChatGroup.defaultIncludeKey(new ParseQuery<UserChatGroup>(UserChatGroup.class), "")
                .setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE)
                .getInBackground(mObjectId, new GetCallback<UserChatGroup>() {
                    // NETWORK_ELSE_CACHE falls back to a cached group if the network fetch fails.
                    // On success the order matters: initFragments fills mCachedFragment before
                    // refreshData and the pending picture send, because both read element 0.
                    public void done(UserChatGroup groupChat, ParseException e) {
                        if (groupChat != null) {
                            ChatActivity.this.dataObject = groupChat;

                            TextView titleTextView = (TextView) ChatActivity.this.findViewById(R.id.toolbar_title);
                            titleTextView.setText(getToolbarTitle());

                            initFragments(savedInstanceState);

                            // Reset message count
                            if (ChatActivity.this.dataObject.hasUnreadMessage()) {
                                // The unread counter is cleared only when the group reports unread
                                // messages, and the broadcast lets other listeners refresh.
                                ChatActivity.this.dataObject.clearMessageCounter(ChatActivity.this);
                                SFCPushBroadcastReceiver.sendBroadcast(ChatActivity.this, "LBChatMessage");
                            }

                            // The null check keeps a second load from registering a duplicate
                            // receiver.
                            if (mGroupChatChangedReceiver == null) {
                                mGroupChatChangedReceiver = new GroupChatChangedReceiver();
                                LocalBroadcastManager.getInstance(ChatActivity.this).registerReceiver(mGroupChatChangedReceiver, new IntentFilter("LBChatMessage"));
                            }

                            // Loads the message list with no completion callback.
                            ChatActivity.this.mCachedFragment.get(0).refreshData(null);
                            // A picture that came back before the group was reloaded is sent now.
                            if (mPendingPicture != null) {
                                sendPictureToParse(mPendingPicture);
                                // Cleared so the parked picture is not sent a second time.
                                mPendingPicture = null;
                            }
                            findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                            findViewById(R.id.main_progress).setVisibility(View.GONE);
                        } else {
                            // With no group there is nothing to show, so closing the error dialog
                            // leaves the activity through onBackPressed.
                            SFC.showError(ChatActivity.this, getString(R.string.common_err_1000), new Callback() {
                                @Override
                                public void done() {
                                    onBackPressed();
                                }
                            });

                        }
                    }
                });

        // Runs immediately, without waiting for the group to load. Setting text fires
        // afterTextChanged, so the send button is already enabled for a prefilled message.
        String params = getIntent().getStringExtra(MESSAGE_EXTRA_KEY);
        if (params != null && mEditText != null) {
            mEditText.setText(params);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both keys are read back in onCreate when the activity is recreated.
        outState.putString("objectId", mObjectId);
        outState.putParcelable("outputFileUri", outputFileUri);

        // Once initFragments has filled mCachedFragment, the fragment is stored under the key
        // that initFragments reads back; while the group is still loading there is none yet.
        if (mCachedFragment != null) {
            ChatListFragment chatFragment = mCachedFragment.get(0);
            getSupportFragmentManager().putFragment(outState, "chatFragment", chatFragment);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // LocalBroadcastManager throws IllegalArgumentException for a receiver it does not hold;
        // that exception is caught and logged.
        if (mGroupChatChangedReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mGroupChatChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mGroupChatChangedReceiver = null;
    }

    //-----------------------------
    // Menu
    //-----------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves exactly like the back key, including the slide
            // transition.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //-----------------------------
    // Navigation
    //-----------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation applies on every back exit, including the error path in
        // onCreate.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    //-----------------------------
    // Internals
    //-----------------------------

    private void initFragments(Bundle savedInstanceState) {
        // After recreation the FragmentManager has already restored the fragment under the tag
        // "chatFragment", so it is fetched rather than added a second time. Its dataObject and
        // otherUserPictureURL fields are set again in both branches from the freshly loaded group.
        mCachedFragment = new ArrayList<ChatListFragment>();

        ChatListFragment fragment;
        if (savedInstanceState != null && savedInstanceState.containsKey("chatFragment")) {
            fragment = (ChatListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "chatFragment");
            fragment.dataObject = dataObject.group();
            fragment.otherUserPictureURL = (dataObject.otherUser() != null && dataObject.otherUser().size() > 0) ? User.getProfilePicture(dataObject.otherUser().get(0)) : null;

        } else {
            fragment = new ChatListFragment();
            fragment.dataObject = dataObject.group();
            fragment.otherUserPictureURL = (dataObject.otherUser() != null && dataObject.otherUser().size() > 0) ? User.getProfilePicture(dataObject.otherUser().get(0)) : null;

            // Added with the same tag that onSaveInstanceState stores and this method later reads
            // back.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "chatFragment").commit();
        }

        mCachedFragment.add(fragment);

    }

    /**
     * Places the cached fragment as the only page of a new adapter and binds the tab strip to the
     * pager. It needs mCachedFragment to be filled first.
     */
    private void setupViewPager() {
        invalidateOptionsMenu();

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);

        adapter.addFrag(mCachedFragment.get(0), getString(R.string.user_profil_events_home_title));

        mViewPager.setAdapter(adapter);

        mTabLayout.setupWithViewPager(mViewPager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(ChatActivity.this.getColor(R.color.primary_dimmed), ChatActivity.this.getColor(R.color.primary));
        } else {
            mTabLayout.setTabTextColors(ChatActivity.this.getResources().getColor(R.color.primary_dimmed), ChatActivity.this.getResources().getColor(R.color.primary));
        }
    }

    /**
     * Builds the cloud parameters and an optimistic local Chat from the same text. The text is
     * read before the field is cleared, and clearing it fires afterTextChanged, which disables
     * send again.
     */
    private void sendMessage() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("displayName", User.pseudo(ParseUser.getCurrentUser()));
        params.put("groupId", dataObject.group().getObjectId());
        params.put("text", mEditText.getText().toString());

        final Chat localChat = new Chat();
        localChat.put("user", ParseUser.getCurrentUser());
        localChat.put("displayName", User.pseudo(ParseUser.getCurrentUser()));
        localChat.put("group", dataObject.group());
        localChat.put("text", mEditText.getText().toString());
        localChat.put("myCreatedAt", new Date());
        // The local id is "local_" plus the unsigned hex of a random long. For example, 255 gives
        // "local_ff", and -1 gives "local_ffffffffffffffff".
        Random random = new Random();
        long rand = random.nextLong();
        localChat.setObjectId("local_" + Long.toHexString(rand));
        mEditText.setText("");

        // Shown at once. The callback removes it only on error; on success it only broadcasts
        // "LBChatMessageList".
        mCachedFragment.get(0).addItem(localChat);

        LBParseCloud.callFunctionInBackground("sendChatMessage", params, null, new FunctionCallback<Chat>() {
            @Override
            public void done(Chat message, ParseException e) {
                if (e == null) {
                    MixpanelExtension.chatMessageSending();
                    SFCPushBroadcastReceiver.sendBroadcast(ChatActivity.this, "LBChatMessageList");
                } else {
                    mCachedFragment.get(0).removeItem(localChat);
                }
            }
        }, true);
    }

    private void sendPicture() {
        // With write permission, goes straight to the camera-and-gallery chooser; otherwise asks
        // for it, and onRequestPermissionsResult continues the flow.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            getBothPicture();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE);
        }
    }

    // GALLERY / PICTURE
    private void getGalleryPicture() {
        // Gallery-only picker, used when write permission is refused, so no camera output file is
        // prepared.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_PICTURE);
    }

    private void getBothPicture() {

        // A new output file URI is made for each pick and kept for onActivityResult.
        outputFileUri = LBMediaUtils.getOutputMediaFileUri(this, LBMediaUtils.MEDIA_TYPE_IMAGE);
        Log.e("HomeActivity", outputFileUri.getPath());

        String action = MediaStore.ACTION_IMAGE_CAPTURE;

        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(action);
        PackageManager packageManager = getPackageManager();
        // One explicit intent per camera activity, each carrying EXTRA_OUTPUT so the photo is
        // written to outputFileUri.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();

        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // The chooser wraps the gallery intent and adds the camera intents as
        // EXTRA_INITIAL_INTENTS, so both sources appear in one list under SELECT_PICTURE.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // A picture waiting to be opened means openPicture asked: on grant it retries, on denial
        // it clears the picture and shows an error. Otherwise sending asked: on grant it shows the
        // full chooser, on denial gallery only.
        if (mPictureURL != null || mPictureByte != null) {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openPicture();
                    } else {
                        mPictureURL = null;
                        mPictureByte = null;
                        SFC.showError(this, getString(R.string.common_need_permissions));
                    }
                    return;
                }
            }
        } else {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getBothPicture();
                    } else {
                        getGalleryPicture();
                    }
                    return;
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled pick does nothing and shows no dialog.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            mProgressDialog = ProgressDialog.show(ChatActivity.this, null, getString(R.string.chat_sending_message_popup), true, false);

            final boolean isCamera;
            Uri selectedImageUri;
            // A result without data or without a data URI is treated as a camera shot, as is one
            // whose action is ACTION_IMAGE_CAPTURE. A camera result reads the file at
            // outputFileUri, any other result reads the returned content URI.
            if (data == null || data.getData() == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            if (isCamera) {
                selectedImageUri = outputFileUri;
            } else {
                selectedImageUri = data.getData();
            }

            // Streams
            try {
                // Decodes the image, resizes it through LBImageUtils with 400, and re-encodes it
                // in memory as JPEG at quality 100.
                InputStream is = getContentResolver().openInputStream(selectedImageUri);
                Drawable drawable = LBImageUtils.resize(Drawable.createFromStream(is, selectedImageUri.toString()), 400);
                is.close();
                ByteArrayOutputStream size = new ByteArrayOutputStream();

                LBImageUtils.drawableToBitmap(drawable).compress(Bitmap.CompressFormat.JPEG, 100, size);

                // If the group has not loaded yet, the picture is parked and the progress dialog
                // stays up until sendPictureToParse dismisses it.
                if (dataObject != null) {
                    sendPictureToParse(size);
                } else {
                    mPendingPicture = size;
                }

            } catch (IOException e) {
                // Only an IOException is caught here; displayErrorSend just closes the dialog.
                e.printStackTrace();
                displayErrorSend();
            }
        }
    }

    /**
     * Sends a picture message with empty text and the JPEG as Base64 (DEFAULT flags, so with line
     * breaks). The local Chat also carries a ParseFile of the same bytes so the fragment can show
     * it before the server answers.
     */
    private void sendPictureToParse(ByteArrayOutputStream size) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("displayName", User.pseudo(ParseUser.getCurrentUser()));
        params.put("groupId", dataObject.group().getObjectId());
        params.put("text", "");
        params.put("pictureBase64", Base64.encodeToString(size.toByteArray(), Base64.DEFAULT));

        final Chat localChat = new Chat();
        localChat.put("user", ParseUser.getCurrentUser());
        localChat.put("displayName", User.pseudo(ParseUser.getCurrentUser()));
        localChat.put("group", dataObject.group());
        localChat.put("text", "");
        localChat.put("picture", new ParseFile(size.toByteArray()));
        localChat.put("pictureBase64", Base64.encodeToString(size.toByteArray(), Base64.DEFAULT));
        localChat.put("myCreatedAt", new Date());
        Random random = new Random();
        long rand = random.nextLong();
        localChat.setObjectId("local_" + Long.toHexString(rand));

        mCachedFragment.get(0).addItem(localChat);

        // Closes the dialog opened in onActivityResult; that also covers the parked case, since
        // the same dialog is still showing.
        mProgressDialog.dismiss();
        LBParseCloud.callFunctionInBackground("sendChatMessage", params, null, new FunctionCallback<Chat>() {
            @Override
            public void done(Chat chat, ParseException e) {
                if (e == null) {
                    MixpanelExtension.chatMessageSending();
                    SFCPushBroadcastReceiver.sendBroadcast(ChatActivity.this, "LBChatMessageList");
                } else {
                    mCachedFragment.get(0).removeItem(localChat);
                }
            }
        }, true);

    }

    /**
     * Dismisses the sending dialog without showing any message.
     */
    private void displayErrorSend() {
        mProgressDialog.dismiss();
    }

    // EDIT TEXT WATCHER
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any non-empty text, whitespace included, enables send and tints the icon primary; empty text
     * disables it and restores the chat_icon tint.
     */
    @Override
    public void afterTextChanged(Editable s) {
        ImageView sendImageView = (ImageView)findViewById(R.id.send);

        if (s.length() > 0) {
            mSendMRL.setEnabled(true);
            mSendMRL.setClickable(true);
            mSendMRL.setFocusable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendImageView.setColorFilter(ChatActivity.this.getColor(R.color.primary));
            } else {
                sendImageView.setColorFilter(ChatActivity.this.getResources().getColor(R.color.primary));
            }

        } else {
            mSendMRL.setEnabled(false);
            mSendMRL.setClickable(false);
            mSendMRL.setFocusable(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendImageView.setColorFilter(ChatActivity.this.getColor(R.color.chat_icon));
            } else {
                sendImageView.setColorFilter(ChatActivity.this.getResources().getColor(R.color.chat_icon));
            }
        }
    }

    //-----------------------------
    // Groupe Chat changed
    //-----------------------------


    public class GroupChatChangedReceiver extends BroadcastReceiver{
        /**
         * Registered only after initFragments has run, so element 0 exists. After the refresh
         * completes it scrolls to the newest message, clears the unread counter and broadcasts
         * "LBChatMessageList".
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            mCachedFragment.get(0).refreshData(new Callback(){
                @Override
                public void done() {
                    mCachedFragment.get(0).scrollToLast();

                    // Reset message count
                    ChatActivity.this.dataObject.clearMessageCounter(ChatActivity.this);
                    SFCPushBroadcastReceiver.sendBroadcast(ChatActivity.this, "LBChatMessageList");
                }
            });
        }
    }

    /**
     * Loads mPictureURL, or failing that mPictureByte, through Glide on a new thread because get()
     * blocks. It writes the bitmap as JPEG to a new media file, then opens it with ACTION_VIEW;
     * every failure path dismisses the dialog and shows the same error.
     */
    public void openPicture() {
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading));
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    Bitmap bitmap = null;
                    if (mPictureURL != null) {
                        bitmap = Glide.with(ChatActivity.this).load(mPictureURL)
                                .asBitmap().into(-1, -1).get();
                    } else if (mPictureByte != null) {
                        bitmap = Glide.with(ChatActivity.this).load(mPictureByte)
                                .asBitmap().into(-1, -1).get();
                    }
                    if (bitmap != null) {
                        File file = LBMediaUtils.getOutputMediaFile(ChatActivity.this, LBMediaUtils.MEDIA_TYPE_IMAGE);
                        if (file != null) {
                            out = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            // The file is exposed as a FileProvider content URI under the package
                            // name plus ".fileprovider", and the read flag lets the viewer app
                            // open it.
                            intent.setDataAndType(FileProvider.getUriForFile(ChatActivity.this, getPackageName() + ".fileprovider", file), "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            pd.dismiss();

                            startActivity(intent);
                        } else {
                            pd.dismiss();
                            SFC.showError(ChatActivity.this, getString(R.string.common_cannot_open_picture));
                        }

                    } else {
                        pd.dismiss();
                        SFC.showError(ChatActivity.this, getString(R.string.common_cannot_open_picture));
                    }
                }
                catch (Exception e) {
                    pd.dismiss();
                    SFC.showError(ChatActivity.this, getString(R.string.common_cannot_open_picture));
                    e.printStackTrace();

                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Cleared on every path, so the next permission result goes to the sending
                    // branch.
                    mPictureURL = null;
                    mPictureByte = null;
                }
            }
        }).start();
    }
}
