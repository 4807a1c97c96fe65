// Framework parcelables that the ScreenShare AIDL interfaces pass; aidl reads this with -p.
parcelable android.content.Intent;
parcelable android.graphics.Bitmap;
