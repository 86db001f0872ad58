/*
 * Handles account sessions against a Parse backend: email signup and login, anonymous login,
 * Facebook login and logout. The email flows first turn the email into a username through the
 * "getUsername" cloud function, then log in, then run loginDidSucceedStuff. That step fetches the
 * user, rejects public venue owners and otherwise links the push installation and updates
 * Mixpanel. Each account gets a UserPrivateData object, readable and writable only by its user and
 * referenced from the user's "userPrivateData" field. Failures after a partial login go through
 * loginFailed, which logs out and signs in anonymously before reporting the original error. State
 * is shared through ParseUser.getCurrentUser(), the current installation and the "SFC" shared
 * preferences.
 */
package com.cydetia.sfc.Login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;

import bolts.Continuation;
import bolts.Task;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.cydetia.sfc.Callback.SuccessCallback;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.OnBoarding.FriendsManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static and hold no state of their own; every asynchronous result reaches the
 * caller only through the callback it passes in.
 */
public class ParseUserLoginManager {

    //This is the callback for all Parse log action.
    public interface SucceedAndNewCallback {
        /**
         * succeed is true only when the whole login chain finished. Every caller in this class
         * passes false for isNew, so the isNew that sfcLoginWithFacebookInBackground forwards is
         * also false.
         */
        void done(boolean succeed, ParseException e, boolean isNew);
    }

    /***********************************************************************************************
     * Logout
     **********************************************************************************************/

    public static void logout(final LogOutCallback logOutCallback){
        // Cached query results are dropped before logging out, so queries after logout do not
        // return results cached for this account.
        ParseQuery.clearAllCachedResults();
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                // The installation and preferences are cleared only when logout succeeded, but the
                // callback below runs in both cases.
                if(e == null) {
                    ParseInstallation pi = ParseInstallation.getCurrentInstallation();
                    // Undoes the installation-to-user link that loginDidSucceedStuff sets; the
                    // save is fired without waiting for its result.
                    pi.remove("user");
                    pi.saveInBackground();

                    // Removes per-account values from the "SFC" preferences, including
                    // onBoardingDone, which createPrivateUser reads; apply() writes
                    // asynchronously.
                    SharedPreferences.Editor editor = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE).edit();
                    editor.remove("lastAddress");
                    editor.remove("lastHostAddress");
                    editor.remove("lastHostLatitude");
                    editor.remove("lastHostLongitude");
                    editor.remove("lastNotificationsCount");
                    editor.remove("lastUnreadMessageCount");
                    editor.remove("onBoardingDone");
                    editor.apply();
                }
                // Reached on success and on failure, so logOutCallback must not be null.
                logOutCallback.done(e);
            }
        });
    }

    /**
     * Needs a current user, since both the ACL and the final link use it. Null email, name or
     * firstName are simply not written. The caller's saveCallback gets the result of the second
     * save (the user), or the first error if the private object could not be saved.
     */
    public static void createPrivateUser(final String email, String name, String firstName, final boolean isSocial, final SaveCallback saveCallback) {
        final ParseObject parseObject = new ParseObject("UserPrivateData");

        if (email != null) {
            parseObject.put("email", email);
        }
        if (name != null) {
            parseObject.put("name", name);
        }
        if (firstName != null) {
            parseObject.put("firstName", firstName);
        }

        parseObject.put("isSocial", isSocial);
        // A ParseACL built from a user grants read and write to that user alone, so other accounts
        // cannot read this private record.
        parseObject.setACL(new ParseACL(ParseUser.getCurrentUser()));

            parseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        SharedPreferences settings = SFC.getAppContext().getSharedPreferences("SFC", Context.MODE_PRIVATE);
                        // The flag defaults to false when absent, and logout removes it, so after
                        // a logout and a fresh login this always counts as a skipped onboarding.
                        boolean onBoardingDone = settings.getBoolean("onBoardingDone", false);
                        if (!onBoardingDone) {
                            MixpanelExtension.userSkipOnBoarding();
                        }
                        // The pointer is stored only after the private object has been saved, so
                        // the user never points at an object that failed to save.
                        ParseUser.getCurrentUser().put("userPrivateData", parseObject);
                        ParseUser.getCurrentUser().saveInBackground(saveCallback);
                    } else {
                        // On failure the user is left unchanged, so userPrivateData() stays null
                        // and isUserLoggedProperly() stays false.
                        saveCallback.done(e);
                    }
                }
            });
    }

    /**
     * Returns null until createPrivateUser has linked an object, and requires a non-null current
     * user.
     */
    public static ParseObject userPrivateData() { return ParseUser.getCurrentUser().getParseObject("userPrivateData");}

    /**
     * Callers read "username" and, for signup, "isNew" from the returned map.
     */
    public static void getUserName(String email, FunctionCallback<Map<String, Object>> functionCallback) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("email", email);
        LBParseCloud.callFunctionInBackground("getUsername", params, null, functionCallback, true);
    }

    /**
     * The continuation runs on the UI thread, so saveCallback is called there. A failed or faulted
     * task has a null result and is reported as code 100.
     */
    public static void sfcLoginAnonymousUser(final SaveCallback saveCallback) {
        ParseAnonymousUtils.logInInBackground().continueWith(new Continuation<ParseUser, Object>() {
            @Override
            public Object then(Task<ParseUser> task) throws Exception {
                if (task == null || task.getResult() == null) {
                    saveCallback.done(new ParseException(100, "cannot create anonymous user"));
                } else {
                    saveCallback.done(null);
                }
                // Continuation requires a return value; nothing reads it.
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Turns the current Parse user into a signed-up account. Steps: resolve the username, sign up,
     * log in with the same credentials, create the private data, then run the post-login checks.
     * Each failure stops the chain and reaches saveCallback.
     */
    public static void sfcSignup(final String email, final String profileName, final String password, final SaveCallback saveCallback) {
        getUserName(email, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> stringObjectMap, ParseException e) {
                if (e == null) {
                    final String userName = (String) stringObjectMap.get("username");
                    if (userName != null) {
                        // isNew false means the email already maps to an account, which is
                        // reported as code 710 "already exist" without touching the current user.
                        boolean isNew = (Boolean) stringObjectMap.get("isNew");
                        if (isNew) {
                            ParseUser.getCurrentUser().setUsername(userName);
                            ParseUser.getCurrentUser().setPassword(password);
                            ParseUser.getCurrentUser().put("additional", profileName);
                            ParseUser.getCurrentUser().signUpInBackground(new SignUpCallback() {
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Logs in with the fresh credentials so the session
                                        // belongs to the new account before createPrivateUser
                                        // builds its ACL from the current user.
                                        ParseUser.logInInBackground(userName, password, new LogInCallback() {
                                            @Override
                                            public void done(ParseUser parseUser, ParseException e) {
                                                if (e == null) {
                                                    createPrivateUser(email, null, null, false, new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                loginDidSucceedStuff(ParseUser.getCurrentUser(), new SucceedAndNewCallback() {
                                                                    @Override
                                                                    public void done(boolean succeed, ParseException e, boolean isNew) {
                                                                        // Only the error is forwarded; a public venue owner
                                                                        // rejection therefore arrives as code 750, and a
                                                                        // plain success arrives as null.
                                                                        saveCallback.done(e);
                                                                    }
                                                                });
                                                            } else {
                                                                // Private-data failure goes through loginFailed, so
                                                                // the caller sees the error only after the session
                                                                // has been reset to an anonymous user.
                                                                loginFailed(e, saveCallback);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    saveCallback.done(e);
                                                }
                                            }
                                        });
                                    } else {
                                        saveCallback.done(e);
                                    }
                                }
                            });
                        } else {
                            saveCallback.done(new ParseException(710, "already exist"));
                        }
                    } else {
                        saveCallback.done(new ParseException(100, "failed to get userName"));
                    }
                } else {
                    // The cloud function's own error is replaced by the same code 100 message used
                    // for a missing username.
                    saveCallback.done(new ParseException(100, "failed to get userName"));
                }
            }
        });
    }

    /**
     * fetchIfNeededInBackground loads the user's fields when they are not yet present, so the
     * venue-owner check below reads fetched data. Success is reported as (true, null, false). A
     * fetch error is passed through with succeed false.
     */
    public static void loginDidSucceedStuff(ParseUser user, final SucceedAndNewCallback succeedAndNewCallback){
        user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    if (User.isPublicVenueOwner((ParseUser) parseObject)) {
                        // loginFailed gets a null error here, so the 750 error is built inside its
                        // callback after the session has been reset to anonymous.
                        loginFailed(null, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                succeedAndNewCallback.done(false, new ParseException(750, "public venue owner"), false);
                            }
                        });
                    } else {
                        // identify runs first so the following profile updates are recorded under
                        // this user's object id.
                        MixpanelExtension.identify(ParseUser.getCurrentUser().getObjectId());
                        MixpanelExtension.updateUserConnectionType();
                        MixpanelExtension.updateUserProfileInfo();
                        MixpanelExtension.triggerFavoritesTrackingIfNeeded();
                        ParseInstallation pi = ParseInstallation.getCurrentInstallation();
                        if (ParseUser.getCurrentUser() != null) {
                            pi.put("user", ParseUser.getCurrentUser());
                        }
                        // The installation is saved even when no user could be put on it, and
                        // success is reported without waiting for this save.
                        pi.saveInBackground();
                        succeedAndNewCallback.done(true, null, false);
                    }
                } else {
                    succeedAndNewCallback.done(false, e, false);
                }
            }
        });
    }

    /**
     * The original error is copied into error because each nested callback has its own parameter
     * e. That copy is what gets reported, whatever the logout and anonymous login return; callers
     * that pass null supply their own error afterwards.
     */
    public static void loginFailed(ParseException e, final SaveCallback saveCallback) {
        final ParseException error = e;
        logout(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                sfcLoginAnonymousUser(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        saveCallback.done(error);
                    }
                });

            }
        });
    }

    /**
     * Maps "male" to "Male" and "female" to "Female"; any other value, such as "custom", gives
     * "Other", and null gives "Unknow".
     */
    private static String genderForMixpanel(String gender){
        return gender != null ? (gender.equals("male") ? "Male":(gender.equals("female") ? "Female":"Other")) : "Unknow";
    }

    /***********************************************************************************************
     ********** FACEBOOK ******************
     **********************************************************************************************/

    public static void loginWithFaceBookDidFinish(final Context context, ParseUser user, final SucceedAndNewCallback succeedAndNewCallback) {
        // A user without private data gets first-time setup from Graph data; one who has it goes
        // straight to the post-login checks. The check reads the current user, not the user
        // argument. A null user is reported as code 715.
        if (user != null) {
            if (userPrivateData() == null) {
                getProfilePicture(context, succeedAndNewCallback);
            } else {
                loginDidSucceedStuff(ParseUser.getCurrentUser(), succeedAndNewCallback);
            }
        } else {
            succeedAndNewCallback.done(false, new ParseException(715, "error"), false);
        }
    }

    /**
     * Asks the Graph API for the "me" fields listed below. It stores the display name, creates
     * private data marked social, then runs loginDidSucceedStuff. The user save and the
     * private-data creation are chained, and either failure resets the session through loginFailed
     * before reporting succeed false.
     */
    private static void getProfilePicture(final Context context, final SucceedAndNewCallback succeedAndNewCallback) {
        Bundle params = new Bundle();
        params.putString("fields", "id,first_name,last_name,email,age_range,gender");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (graphResponse != null) {
                    try {
                        JSONObject object = graphResponse.getJSONObject();
                        String email = null, firstName = null, lastName = null;
                        if (object.has("email")) {
                            email = object.getString("email");
                        }
                        if (object.has("first_name")) {
                            firstName = object.getString("first_name");
                        }
                        if (object.has("last_name")) {
                            lastName = object.getString("last_name");
                        }
                        Integer minAge=null,maxAge=null;
                        if (object.has("age_range")) {
                            if (object.getJSONObject("age_range").has("min")) {
                                // Each bound is read only if present, so an age_range holding only
                                // min, say 21, gives minAge 21 and maxAge null.
                                minAge = object.getJSONObject("age_range").optInt("min");
                            }
                            if (object.getJSONObject("age_range").has("max")) {
                                maxAge = object.getJSONObject("age_range").optInt("max");
                            }
                        }

                        // Passing null as the default makes a missing gender field reach
                        // genderForMixpanel as null, which maps to "Unknow".
                        String gender = genderForMixpanel(object.optString("gender", null));
                        MixpanelExtension.updateUserFbInfo(gender, minAge, maxAge);

                        // Missing parts become empty strings, so first_name "Ann" with no
                        // last_name stores "Ann " and neither present stores " ".
                        ParseUser.getCurrentUser().put("additional", (firstName != null ? firstName : "") + " " + (lastName != null ? lastName : ""));

                        final String finalEmail = email;
                        final String finalLastName = lastName;
                        final String finalFirstName = firstName;
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // Argument order puts the last name into the name parameter
                                    // and the first name into firstName.
                                    createPrivateUser(finalEmail, finalLastName, finalFirstName, true, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                loginDidSucceedStuff(ParseUser.getCurrentUser(), succeedAndNewCallback);
                                            } else {
                                                loginFailed(e, new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        succeedAndNewCallback.done(false, e, false);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    loginFailed(e, new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            succeedAndNewCallback.done(false, e, false);
                                        }
                                    });
                                }
                            }
                        });

                    } catch (Exception exception) {
                        exception.printStackTrace();
                        succeedAndNewCallback.done(false, new ParseException(715, "facebook error"), false);
                    }
                } else {
                    succeedAndNewCallback.done(false, new ParseException(715, "facebook error"), false);
                }
            }
        });
        // Returns right away; the callback above runs when the Graph response arrives.
        request.executeAsync();
    }

    /**
     * Downloads over the network synchronously, so it has to be called off the main thread, where
     * Android refuses network calls. The image is resized with a size argument of 220 and encoded
     * as PNG; PNG is lossless, so the quality value 100 does not change the output.
     */
    private static void saveProfilePictureToParse(final Context context, String profilePicUrl){
        Bitmap image = getBitmapFromURL(profilePicUrl);
        if (ParseUser.getCurrentUser() != null) {
            Drawable resizedImage = LBImageUtils.resize(new BitmapDrawable(context.getResources(), image), 220);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            LBImageUtils.drawableToBitmap(resizedImage).compress(Bitmap.CompressFormat.PNG, 100, stream);
            final ParseFile file = new ParseFile(stream.toByteArray());
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The current user is checked again after the upload, because the session
                        // may have been logged out while the file was saving.
                        if (ParseUser.getCurrentUser() != null) {
                            ParseUser.getCurrentUser().put("imgProfil", file);
                            ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // The broadcast is sent whatever the user save returned.
                                    SFCPushBroadcastReceiver.sendBroadcast(context, "userProfilePictureChanged");
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Blocks until the download finishes. Returns null on IOException, and may also return null
     * when decodeStream cannot decode the bytes.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * The progress dialog is dismissed on every path before succeedAndNewCallback runs. The listed
     * read permissions are requested through ParseFacebookUtils. After first-time setup or the
     * post-login checks, the venue-owner check is run again on the logged-in user, and the
     * Facebook friend ids are loaded before success is reported.
     */
    public static void sfcLoginWithFacebookInBackground(final AppCompatActivity context, final SucceedAndNewCallback succeedAndNewCallback) {
        final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading));
        pd.show();

        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("public_profile");
        permissions.add("user_friends");
        permissions.add("email");
        ParseFacebookUtils.logInWithReadPermissionsInBackground(context, permissions, new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                if (user == null || e != null) {
                    pd.dismiss();
                    succeedAndNewCallback.done(false, e, false);
                } else {
                    loginWithFaceBookDidFinish(context, user, new SucceedAndNewCallback() {
                        @Override
                        public void done(boolean succeed, ParseException e, boolean isNew) {
                            if(e != null){
                                pd.dismiss();
                                succeedAndNewCallback.done(succeed, e, isNew);
                            } else if (User.isPublicVenueOwner(user)) {
                                pd.dismiss();
                                loginFailed(null, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        succeedAndNewCallback.done(false, new ParseException(750, "public venue owner"), false);
                                    }
                                });
                            } else {
                                FriendsManager.getInstance().getAllFriendsFacebookIds(new SuccessCallback() {
                                    @Override
                                    public void done(Boolean success, Exception e) {
                                        // Success is reported once the friend lookup finishes,
                                        // whatever its success flag or error.
                                        pd.dismiss();
                                        succeedAndNewCallback.done(true, null, isNew);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Unlike sfcSignup, a cloud-function error is passed through unchanged, and a missing username
     * is reported as code 715 "error". A successful password login goes on to the post-login
     * checks.
     */
    public static void sfcLoginInBackground(String email, final String password, final SucceedAndNewCallback succeedAndNewCallback) {
        getUserName(email, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> stringObjectMap, ParseException e) {
                if (e == null) {
                    String userName = (String) stringObjectMap.get("username");
                    if (userName != null) {
                        ParseUser.logInInBackground(userName, password, new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                if (e == null && parseUser != null) {
                                    loginDidSucceedStuff(parseUser, succeedAndNewCallback);
                                } else {
                                    succeedAndNewCallback.done(false, e, false);
                                }
                            }
                        });
                    } else {
                        succeedAndNewCallback.done(false, new ParseException(715, "error"), false);
                    }
                } else {
                    succeedAndNewCallback.done(false, e, false);
                }
            }
        });
    }

    /**
     * True only for a non-anonymous user whose private data is linked. An anonymous session gives
     * false, and so does a Facebook user whose private-data creation failed.
     */
    public static boolean isUserLoggedProperly() {
        return ! ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()) && userPrivateData() != null;
    }

}
