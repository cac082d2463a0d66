package com.cyvevex.digipass.sdk.utils.cddc.support;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container used by the data collection process to hold all collected properties
 * during a single collection cycle. Some string values are truncated to a maximum length
 * when they are set.
 */
public class CollectionRecord {

    /**
     * Only some string fields have a length limit: description 64, shortCode 8, shortTitle 8,
     * title 32, summary 250, code 5. label, notes, alias, region, token, serial and model are
     * stored exactly as given.
     */
    private String description;
    private String shortCode;
    private String shortTitle;
    private String title;

    /**
     * The sets start empty and are never replaced. Repeated values collapse, so adding
     * ["a","a","b"] leaves two entries.
     */
    private final Set<String> primarySet = new HashSet<>();
    /**
     * The Boolean flags stay null until set, so null means "not set". The primitive active and
     * ready fields start false, and timestamp starts at 0.
     */
    private Boolean firstFlag;

    private final Set<String> secondarySet = new HashSet<>();
    private Boolean secondFlag;

    private final Set<String> tertiarySet = new HashSet<>();
    private Boolean thirdFlag;

    private final Set<String> quaternarySet = new HashSet<>();
    private String label;
    private Boolean fourthFlag;

    private String summary;
    private String notes;
    private String alias;
    private String region;
    private Boolean fifthFlag;
    private Boolean sixthFlag;
    private String code;
    private String token;

    private Boolean seventhFlag;
    private Boolean eighthFlag;
    private String serial;
    private Boolean ninthFlag;

    private String model;
    private long timestamp;

    private boolean active;
    private boolean ready;

    @NonNull
    private String truncate(String description, int length) {
        // Limits count UTF-16 chars, not code points. Example: truncate("abcdefghij", 8) gives
        // "abcdefgh", and truncate("abc", 8) gives "abc" unchanged.
        int truncatedLength = Math.min(description.length(), length);
        return description.substring(0, truncatedLength);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        // truncate needs a non-null string, so null is stored directly. The other limited setters
        // follow the same pattern.
        if (description != null) {
            this.description = truncate(description, 64);
        } else {
            this.description = null;
        }
    }

    public String getShortCode() {
        return this.shortCode;
    }

    public void setShortCode(String shortCode) {
        if (shortCode != null) {
            this.shortCode = truncate(shortCode, 8);
        } else {
            this.shortCode = null;
        }
    }

    public String getShortTitle() {
        return this.shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        if (shortTitle != null) {
            this.shortTitle = truncate(shortTitle, 8);
        } else {
            this.shortTitle = null;
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        if (title != null) {
            this.title = truncate(title, 32);
        } else {
            this.title = null;
        }
    }

    /**
     * Returns the live set. Callers see later additions and can change it directly.
     */
    public Set<String> getPrimarySet() {
        return this.primarySet;
    }

    /**
     * A null list throws NullPointerException from addAll. Contents are merged into the existing
     * set, never replacing it.
     */
    public void addAllPrimarySet(List<String> list) {
        this.primarySet.addAll(list);
    }

    public Boolean getFirstFlag() {
        return this.firstFlag;
    }

    public void setFirstFlag(Boolean firstFlag) {
        this.firstFlag = firstFlag;
    }

    public Set<String> getSecondarySet() {
        return this.secondarySet;
    }

    public void addAllSecondarySet(@NonNull List<String> list) {
        this.secondarySet.addAll(list);
    }

    public Boolean getSecondFlag() {
        return this.secondFlag;
    }

    public void setSecondFlag(Boolean secondFlag) {
        this.secondFlag = secondFlag;
    }

    public Set<String> getTertiarySet() {
        return this.tertiarySet;
    }

    public void addAllTertiarySet(@NonNull List<String> list) {
        this.tertiarySet.addAll(list);
    }

    public Boolean getThirdFlag() {
        return this.thirdFlag;
    }

    public void setThirdFlag(Boolean thirdFlag) {
        this.thirdFlag = thirdFlag;
    }

    public Set<String> getQuaternarySet() {
        return this.quaternarySet;
    }

    public void addAllQuaternarySet(@NonNull List<String> list) {
        this.quaternarySet.addAll(list);
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getFourthFlag() {
        return this.fourthFlag;
    }

    public void setFourthFlag(Boolean fourthFlag) {
        this.fourthFlag = fourthFlag;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        if (summary != null) {
            this.summary = truncate(summary, 250);
        } else {
            this.summary = null;
        }
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Boolean getFifthFlag() {
        return this.fifthFlag;
    }

    public void setFifthFlag(Boolean fifthFlag) {
        this.fifthFlag = fifthFlag;
    }

    public Boolean getSixthFlag() {
        return this.sixthFlag;
    }

    public void setSixthFlag(Boolean sixthFlag) {
        this.sixthFlag = sixthFlag;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        if (code != null) {
            this.code = truncate(code, 5);
        } else {
            this.code = null;
        }
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getSeventhFlag() {
        return this.seventhFlag;
    }

    public void setSeventhFlag(Boolean seventhFlag) {
        this.seventhFlag = seventhFlag;
    }

    public Boolean getEighthFlag() {
        return this.eighthFlag;
    }

    public void setEighthFlag(Boolean eighthFlag) {
        this.eighthFlag = eighthFlag;
    }

    public String getSerial() {
        return this.serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Boolean getNinthFlag() {
        return this.ninthFlag;
    }

    public void setNinthFlag(Boolean ninthFlag) {
        this.ninthFlag = ninthFlag;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
