/*
 * Carries a signed licence answer between processes as a Parcelable: the three strings are written
 * and read back in one fixed order, so an instance crosses a Parcel unchanged. Nothing here checks
 * the signature.
 */
package de.renberel.app.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer of the signed licence check: the status, and for a server answer the data it signed
 * and the signature.
 */
public class SignedResponse implements Parcelable {

	private final String mStatus;
	private final String mSignature;
	private final String mSignedData;

	public SignedResponse(String status, String signature, String signedData) {
		mStatus = status;
		mSignature = signature;
		mSignedData = signedData;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSignedData() {
		return mSignedData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order status, signature, signed data must match the three reads in createFromParcel.
		// Null strings are written and come back as null.
		dest.writeString(mStatus);
		dest.writeString(mSignature);
		dest.writeString(mSignedData);
	}

	public static final Parcelable.Creator<SignedResponse> CREATOR = new Parcelable.Creator<SignedResponse>() {
		@Override
		public SignedResponse createFromParcel(Parcel in) {
			return new SignedResponse(in.readString(), in.readString(), in.readString());
		}

		@Override
		public SignedResponse[] newArray(int size) {
			return new SignedResponse[size];
		}
	};
}
