/*
 * Reads a permission record from JSON through Gson and passes it between Android components as a
 * Parcelable. Each permission is stored as an int flag. Each boolean getter reports true only when
 * its flag equals exactly 1, so 0, 2 or -1 all read as false. The parcel constructor and
 * writeToParcel move all eleven fields as ints in one fixed order, and both sides must stay in
 * step.
 */
package com.obvalin.model.userdata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RuleDefinition implements Parcelable {

    /**
     * Gson fills each field from the JSON key named in its SerializedName, and Expose keeps the
     * field when Gson is set to handle only exposed fields.
     */
    @SerializedName("action_type")
    @Expose
    private int actionType;

    @SerializedName("is_added")
    @Expose
    private int isAdded;

    @SerializedName("create")
    @Expose
    private int create;

    @SerializedName("read")
    @Expose
    private int read;

    @SerializedName("update")
    @Expose
    private int update;

    @SerializedName("delete")
    @Expose
    private int delete;

    @SerializedName("read_unassigned_task")
    @Expose
    private int isReadUnassignedTask;

    @SerializedName("change_job_status")
    @Expose
    private int changeJobStatus;

    @SerializedName("update_profile_pic")
    @Expose
    private int updateProfilePic;

    @SerializedName("update_custom_field")
    @Expose
    private int isUpdateCustomField;

    @SerializedName("create_unassigned_task")
    @Expose
    private int isCreateUnassignedTask;

    /**
     * Rebuilds instances from a Parcel through the protected constructor.
     */
    public static final Creator<RuleDefinition> CREATOR = new Creator<RuleDefinition>() {
        @Override
        public RuleDefinition createFromParcel(Parcel in) {
            return new RuleDefinition(in);
        }

        @Override
        public RuleDefinition[] newArray(int size) {
            return new RuleDefinition[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on only one side would shift every later value into the wrong field.
     */
    protected RuleDefinition(Parcel in) {
        actionType = in.readInt();
        isAdded = in.readInt();
        create = in.readInt();
        read = in.readInt();
        update = in.readInt();
        delete = in.readInt();
        isReadUnassignedTask = in.readInt();
        changeJobStatus = in.readInt();
        updateProfilePic = in.readInt();
        isUpdateCustomField = in.readInt();
        isCreateUnassignedTask = in.readInt();
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * The comparison is strict: a server value of 1 grants create, and any other number denies it.
     */
    public boolean isCreate() {
        return create==1;
    }

    public void setCreate(int create) {
        this.create = create;
    }

    public boolean isUpdate() {
        return update==1;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete==1;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public boolean isRead() {
        return read==1;
    }

    public void setRead(int read) {
        this.read = read;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the parcel layout that the protected constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actionType);
        dest.writeInt(isAdded);
        dest.writeInt(create);
        dest.writeInt(read);
        dest.writeInt(update);
        dest.writeInt(delete);
        dest.writeInt(isReadUnassignedTask);
        dest.writeInt(changeJobStatus);
        dest.writeInt(updateProfilePic);
        dest.writeInt(isUpdateCustomField);
        dest.writeInt(isCreateUnassignedTask);
    }

    public boolean isChangeJobStatus() {
        return changeJobStatus==1;
    }

    public void setChangeJobStatus(int changeJobStatus) {
        this.changeJobStatus = changeJobStatus;
    }

    public boolean isUpdateProfilePic() {
        return updateProfilePic==1;
    }

    public void setUpdateProfilePic(int updateProfilePic) {
        this.updateProfilePic = updateProfilePic;
    }

    public boolean isUpdateCustomField() {
        return isUpdateCustomField==1;
    }

    public void setIsUpdateCustomField(int isUpdateCustomField) {
        this.isUpdateCustomField = isUpdateCustomField;
    }

    /**
     * Reports the create_unassigned_task flag, which is true only for the value 1.
     */
    public boolean issCreateUnassignedTask() {
        return isCreateUnassignedTask==1;
    }

    public void setIsCreateUnassignedTask(int isCreateUnassignedTask) {
        this.isCreateUnassignedTask = isCreateUnassignedTask;
    }
}
