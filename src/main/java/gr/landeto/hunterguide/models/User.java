/*
 * Holds one user's profile: personal details, phones, medical notes, login code and a disabled
 * flag. It implements Parcelable so a user can be passed between components. writeToParcel and the
 * Parcel constructor must handle the fields in the same order. isValidProfile decides whether the
 * required fields are filled. jsonForApi builds the nested "idcode"/"userdata" JSON object.
 * toString builds text with the same layout but without escaping.
 */
package gr.landeto.hunterguide.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    private static final String TAG = User.class.getSimpleName();

    /**
     * The framework uses this creator to rebuild users from a Parcel; it delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Boxed so it can be null when the user has no id. It is written with writeValue, which keeps
     * that null through a Parcel.
     */
    private Long _id;

    private String scratchCode;

    private String firstName;

    private String lastName;

    private String fatherName;

    private String licenseId;

    private String ownPhone;

    private String emergencyPhone;

    private String socialSecurityNum;

    private Date birthDate;

    private String bloodType;

    private String chronicDiseases;

    private String medication;

    private String allergies;

    private String mobileIdentity;

    private String loginCode;

    /**
     * Plain int flag defaulting to 0; nothing in this class interprets its values.
     */
    private int isDisabled;

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getScratchCode() {
        return scratchCode;
    }

    public void setScratchCode(String scratchCode) {
        this.scratchCode = scratchCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getOwnPhone() {
        return ownPhone;
    }

    public void setOwnPhone(String ownPhone) {
        this.ownPhone = ownPhone;
    }

    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public void setEmergencyPhone(String emergencyPhone) {
        this.emergencyPhone = emergencyPhone;
    }

    public String getSocialSecurityNum() {
        return socialSecurityNum;
    }

    public void setSocialSecurityNum(String socialSecurityNum) {
        this.socialSecurityNum = socialSecurityNum;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getBloodType() {
        return bloodType;
    }

    public void setBloodType(String bloodType) {
        this.bloodType = bloodType;
    }

    public String getChronicDiseases() {
        return chronicDiseases;
    }

    public void setChronicDiseases(String chronicDiseases) {
        this.chronicDiseases = chronicDiseases;
    }

    public String getMedication() {
        return medication;
    }

    public void setMedication(String medication) {
        this.medication = medication;
    }

    public String getAllergies() {
        return allergies;
    }

    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getMobileIdentity() {
        return mobileIdentity;
    }

    public void setMobileIdentity(String mobileIdentity) {
        this.mobileIdentity = mobileIdentity;
    }

    public String getLoginCode() {
        return loginCode;
    }

    public void setLoginCode(String loginCode) {
        this.loginCode = loginCode;
    }

    public int getDisabled() {
        return isDisabled;
    }

    public void setDisabled(int isDisabled) {
        this.isDisabled = isDisabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is a contract with User(Parcel). A field added in one place must be
        // added at the same position in the other, or every later field reads the wrong data.
        dest.writeValue(this._id);
        dest.writeString(this.scratchCode);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.fatherName);
        dest.writeString(this.licenseId);
        dest.writeString(this.ownPhone);
        dest.writeString(this.emergencyPhone);
        dest.writeString(this.socialSecurityNum);
        // A null birth date is encoded as -1. A real date at exactly -1 ms would therefore come
        // back as null.
        dest.writeLong(this.birthDate != null ? this.birthDate.getTime() : -1);
        dest.writeString(this.bloodType);
        dest.writeString(this.chronicDiseases);
        dest.writeString(this.medication);
        dest.writeString(this.allergies);
        dest.writeString(this.mobileIdentity);
        dest.writeString(this.loginCode);
        dest.writeInt(this.isDisabled);
    }

    /**
     * Every text field starts as an empty string rather than null, so the getters return "" until
     * set. _id and birthDate stay null.
     */
    public User() {
        scratchCode = "";
        firstName = "";
        lastName = "";
        fatherName = "";
        licenseId = "";
        ownPhone = "";
        emergencyPhone = "";
        socialSecurityNum = "";
        bloodType = "";
        chronicDiseases = "";
        medication = "";
        allergies = "";
        mobileIdentity = "";
        loginCode = "";
        isDisabled = 0;
    }

    protected User(Parcel in) {
        // readValue with Long's class loader returns the boxed value or null, mirroring
        // writeValue.
        this._id = (Long) in.readValue(Long.class.getClassLoader());
        this.scratchCode = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.fatherName = in.readString();
        this.licenseId = in.readString();
        this.ownPhone = in.readString();
        this.emergencyPhone = in.readString();
        this.socialSecurityNum = in.readString();
        long tmpBirthDate = in.readLong();
        // Turns the -1 marker from writeToParcel back into a null date.
        this.birthDate = tmpBirthDate == -1 ? null : new Date(tmpBirthDate);
        this.bloodType = in.readString();
        this.chronicDiseases = in.readString();
        this.medication = in.readString();
        this.allergies = in.readString();
        this.mobileIdentity = in.readString();
        this.loginCode = in.readString();
        this.isDisabled = in.readInt();
    }

    /**
     * Requires first, last and father's names, a birth date, a licence id and both phone numbers.
     * TextUtils.isEmpty treats null and "" alike as missing. The social security number and
     * medical fields are optional.
     */
    public boolean isValidProfile() {
        return !TextUtils.isEmpty(firstName)
                && !TextUtils.isEmpty(lastName)
                && !TextUtils.isEmpty(fatherName)
                && birthDate != null
                && !TextUtils.isEmpty(licenseId)
                && !TextUtils.isEmpty(ownPhone)
                && !TextUtils.isEmpty(emergencyPhone);
    }

    public JSONObject jsonForApi() {
        // Pattern: two-digit day, month without padding, four-digit year. Digits follow the
        // device's default locale.
        DateFormat df = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
        // Stays null if parsing fails, so callers may receive null.
        JSONObject jsonObj = null;
        // String.valueOf turns a null field into the text "null" before quoting, so null fields
        // appear as "null" strings rather than JSON nulls.
        try {
            // Values are quoted and escaped so user input cannot break the JSON structure
            jsonObj = new JSONObject("{" +
                    "\"idcode\": " + JSONObject.quote(String.valueOf(this.loginCode)) + "," +
                    " \"userdata\" : {" +
                    "\"name\": " + JSONObject.quote(String.valueOf(this.firstName)) + ", " +
                    "\"surname\": " + JSONObject.quote(String.valueOf(this.lastName)) + ", " +
                    "\"middlename\": " + JSONObject.quote(String.valueOf(this.fatherName)) + ", " +
                    "\"licensenum\": " + JSONObject.quote(String.valueOf(this.licenseId)) + ", " +
                    "\"mobilephone\": " + JSONObject.quote(String.valueOf(this.ownPhone)) + ", " +
                    "\"alertphone\": " + JSONObject.quote(String.valueOf(this.emergencyPhone)) + ", " +
                    "\"amka\": " + JSONObject.quote(String.valueOf(this.socialSecurityNum)) + ", " +
                    "\"medication\": " + JSONObject.quote(String.valueOf(this.medication)) + ", " +
                    "\"diseases\": " + JSONObject.quote(String.valueOf(this.chronicDiseases)) + ", " +
                    "\"allergies\": " + JSONObject.quote(String.valueOf(this.allergies)) + ", " +
                    "\"bloodtype\": " + JSONObject.quote(String.valueOf(this.bloodType)) + ", " +
                    "\"licensenum\": " + JSONObject.quote(String.valueOf(this.licenseId)) + ", " +
                    "\"birthday\": " + JSONObject.quote(df.format(this.birthDate)) +
                    "}" +
                    "}");
        } catch (JSONException e) {
            // Only the message is logged, and the method falls through to return null.
            Log.e(TAG, e.getMessage());
        }

        return jsonObj;
    }

    @Override
    public String toString() {
        // Uses the same date pattern and locale as jsonForApi.
        DateFormat df = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
        // Values are placed between quotes without escaping, unlike jsonForApi. A null birth date
        // is printed as "null" inside quotes.
        return "{" +
                "\"idcode\": " + "\"" + this.loginCode + "\"" + "," +
                " \"userdata\" : {" +
                "\"name\": " + "\"" + this.firstName + "\"" + ", " +
                "\"surname\": " + "\"" + this.lastName + "\"" + ", " +
                "\"middlename\": " + "\"" + this.fatherName + "\"" + ", " +
                "\"licensenum\": " + "\"" + this.licenseId + "\"" + ", " +
                "\"mobilephone\": " + "\"" + this.ownPhone + "\"" + ", " +
                "\"alertphone\": " + "\"" + this.emergencyPhone + "\"" + ", " +
                "\"amka\": " + "\"" + this.socialSecurityNum + "\"" + ", " +
                "\"medication\": " + "\"" + this.medication + "\"" + ", " +
                "\"diseases\": " + "\"" + this.chronicDiseases + "\"" + ", " +
                "\"allergies\": " + "\"" + this.allergies + "\"" + ", " +
                "\"bloodtype\": "+ "\"" + this.bloodType + "\"" + ", " +
                "\"licensenum\": " + "\"" + this.licenseId + "\"" + ", " +
                "\"birthday\": " + "\"" + (this.birthDate == null ? null : df.format(this.birthDate)) + "\"" +
                "}" +
                "}";
    }
}
