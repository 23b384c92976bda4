package com.norvavio.barking.model.user;

/**
 * What the user looks for at a bar: a gender ("male", "female" or "both"), single or not, and an
 * age range. A min age of 18 means no lower limit and a max age of -1 no upper limit.
 */
public class Interest {

    private String gender;
    private int minAge;
    private int maxAge;
    private boolean single;

    public Interest(String gender, int minAge, int maxAge, boolean single) {
        this.gender = gender;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.single = single;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

}
