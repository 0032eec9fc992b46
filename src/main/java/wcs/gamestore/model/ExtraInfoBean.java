/*
 * Holds extra descriptive details for a game account listing as nine separate text values, each
 * read and written through a plain getter and setter with no checks or conversions.
 */
package wcs.gamestore.model;

public class ExtraInfoBean {
    /**
     * Fields have package access, so other classes in the model package can change them without
     * the setters, and each stays null until it is set.
     */
    String accountRemark; //账号备注
    String equipmentRemark; //装备备注
    String petRemark; //宠物备注
    /**
     * Level, score and currency amounts are stored as strings, so code that compares or sorts them
     * must parse them first; nothing here rejects non-numeric text.
     */
    String level; //等级
    String personScore; //个人评分
    String gameCurrency; //游戏币
    String godBeast; //神兽
    String profession; //职业
    String united; //大区

    public String getAccountRemark() {
        return accountRemark;
    }

    public void setAccountRemark(String accountRemark) {
        this.accountRemark = accountRemark;
    }

    public String getEquipmentRemark() {
        return equipmentRemark;
    }

    public void setEquipmentRemark(String equipmentRemark) {
        this.equipmentRemark = equipmentRemark;
    }

    public String getPetRemark() {
        return petRemark;
    }

    public void setPetRemark(String petRemark) {
        this.petRemark = petRemark;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPersonScore() {
        return personScore;
    }

    public void setPersonScore(String personScore) {
        this.personScore = personScore;
    }

    public String getGameCurrency() {
        return gameCurrency;
    }

    public void setGameCurrency(String gameCurrency) {
        this.gameCurrency = gameCurrency;
    }

    public String getGodBeast() {
        return godBeast;
    }

    public void setGodBeast(String godBeast) {
        this.godBeast = godBeast;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getUnited() {
        return united;
    }

    public void setUnited(String united) {
        this.united = united;
    }
}
