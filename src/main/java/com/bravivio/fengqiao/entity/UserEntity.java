/*
 * Holds the signed-in user's profile as a fastjson bean. Each private field is reached only
 * through its getter/setter pair, which is how fastjson maps JSON keys. Renaming a getter or
 * setter therefore changes the key that is read or written. userId and userRole are primitives, so
 * a key absent from the JSON leaves them at 0.
 */
package com.bravivio.fengqiao.entity;

/**
 * 登录用户：fastjson bean of the login and user-info answers; FQApplication keeps it as JSON in the preferences.
 */
public class UserEntity {

    private int userId;//用户Id
    private String userCode;//用户代码
    /**
     * Only the values 0 and 2 are described here; this class checks no range.
     */
    private int userRole;//角色：0 管理员（可建群、发事件），2 不能关注/待办
    /**
     * The role name is stored apart from userRole; nothing here keeps the two in step.
     */
    private String userRoleStr;//角色名称
    private String userHeadImg;//头像
    private String userNickName;//昵称
    private String departmentName;//部门
    private String positionName;//职位

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getUserRoleStr() {
        return userRoleStr;
    }

    public void setUserRoleStr(String userRoleStr) {
        this.userRoleStr = userRoleStr;
    }

    public String getUserHeadImg() {
        return userHeadImg;
    }

    public void setUserHeadImg(String userHeadImg) {
        this.userHeadImg = userHeadImg;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }
}
