/*
 * Models a KYC legal entity, with person or business details, addresses, date of birth,
 * verification and identity numbers, mapped from JSON by Gson and passed between components as a
 * Parcelable. Because additionalOwners nests further LegalEntity objects, parceling recurses:
 * writeToParcel writes each owner through writeTypedList, and the Parcel constructor rebuilds them
 * with this class's own CREATOR. Fields must be read in the same order they are written. That
 * order differs from the declaration order, which does not matter. Only getAddress substitutes a
 * value for null; every other getter returns the field as stored.
 */
package com.obvalin.model.kycdetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LegalEntity implements Parcelable {

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("address")
    @Expose
    private Address address;

    @SerializedName("personal_address")
    @Expose
    private Address personalAddress;

    /**
     * Each owner is a full LegalEntity that can have owners of its own, so a parcel of this object
     * holds the whole tree. A null list is parceled as null and read back as null.
     */
    @SerializedName("additional_owners")
    @Expose
    private ArrayList<LegalEntity> additionalOwners;

    @SerializedName("business_name")
    @Expose
    private String businessName;

    @SerializedName("dob")
    @Expose
    private Dob dob;

    @SerializedName("first_name")
    @Expose
    private String firstName;

    @SerializedName("last_name")
    @Expose
    private String lastName;

    @SerializedName("verification")
    @Expose
    private Verification verification;

    @SerializedName("business_tax_id")
    @Expose
    private String taxId;

    @SerializedName("personal_id_number")
    @Expose
    private String personalIdNumber;

    @SerializedName("ssn_last_4")
    @Expose
    private String ssnLast4;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("company_phone")
    @Expose
    private String company_phone;

    /**
     * The read order is fixed by writeToParcel below: owners, address, business name, dob, first
     * and last name, personal address, type, verification, tax id, personal id number, ssnLast4,
     * email, phone, then company phone. A new field must be inserted at the same position in both
     * methods.
     */
    LegalEntity(Parcel in) {
        // CREATOR is the static field below. It is set when the class is initialized, so it exists
        // before CREATOR.createFromParcel can reach this constructor.
        additionalOwners = in.createTypedArrayList(CREATOR);
        address = in.readParcelable(Address.class.getClassLoader());
        businessName = in.readString();
        dob = in.readParcelable(Dob.class.getClassLoader());
        firstName = in.readString();
        lastName = in.readString();
        personalAddress = in.readParcelable(Address.class.getClassLoader());
        type = in.readString();
        verification = in.readParcelable(Verification.class.getClassLoader());
        taxId = in.readString();
        personalIdNumber = in.readString();
        ssnLast4 = in.readString();
        email = in.readString();
        phone = in.readString();
        company_phone = in.readString();
    }

    public static final Creator<LegalEntity> CREATOR = new Creator<LegalEntity>() {
        @Override
        public LegalEntity createFromParcel(Parcel in) {
            return new LegalEntity(in);
        }

        @Override
        public LegalEntity[] newArray(int size) {
            return new LegalEntity[size];
        }
    };

    public ArrayList<LegalEntity> getAdditionalOwners() {
        return additionalOwners;
    }

    /**
     * When no address is set, this returns a new Address from its no-argument constructor without
     * storing it. Each such call therefore yields a separate object, and edits to it are lost
     * unless it is passed to setAddress.
     */
    public Address getAddress() {
        if (address == null) {
            return new Address();
        }
        return address;
    }

    public String getBusinessName() {
        return businessName;
    }

    public Dob getDob() {
        return dob;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Unlike getAddress, this returns null when no personal address is set.
     */
    public Address getPersonalAddress() {
        return personalAddress;
    }

    public String getType() {
        return type;
    }

    public Verification getVerification() {
        return verification;
    }

    public String getTaxId() {
        return taxId;
    }

    public String getPersonalIdNumber() {
        return personalIdNumber;
    }

    public String getSsnLast4() {
        return ssnLast4;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList calls each owner's writeToParcel in turn, which matches
        // createTypedArrayList in the constructor.
        dest.writeTypedList(additionalOwners);
        dest.writeParcelable(address, flags);
        dest.writeString(businessName);
        dest.writeParcelable(dob, flags);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeParcelable(personalAddress, flags);
        dest.writeString(type);
        dest.writeParcelable(verification, flags);
        dest.writeString(taxId);
        dest.writeString(personalIdNumber);
        dest.writeString(ssnLast4);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(company_phone);
    }

    public void setAdditionalOwners(ArrayList<LegalEntity> additionalOwners) {
        this.additionalOwners = additionalOwners;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setDob(Dob dob) {
        this.dob = dob;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPersonalAddress(Address personalAddress) {
        this.personalAddress = personalAddress;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVerification(Verification verification) {
        this.verification = verification;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public void setPersonalIdNumber(String personalIdNumber) {
        this.personalIdNumber = personalIdNumber;
    }

    public void setSsnLast4(String ssnLast4) {
        this.ssnLast4 = ssnLast4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompany_phone() {
        return company_phone;
    }

    public void setCompany_phone(String company_phone) {
        this.company_phone = company_phone;
    }
}
