/*
 * Holds the outcome of a tree search: the found TreeNode, whether it was found, and an error code.
 * The setters return the same instance, so calls chain, as in new
 * SearchResult().setData(node).setSuccess(true).
 */
package kd.bos.utils;

import kd.bos.entity.tree.TreeNode;

/**
 * 搜索结果
 */
public class SearchResult {

    /**
     * 结果数据
     */
    private TreeNode data;

    /**
     * 是否搜索到,true-是,false否
     */
    private boolean isSuccess;

    /**
     * 失败原因编码
     */
    private int errorCode;

    /**
     * Leaves data null, isSuccess false and errorCode 0.
     */
    public SearchResult() {

    }

    public SearchResult(TreeNode data, boolean isSuccess, int errorCode) {
        this.data = data;
        this.isSuccess = isSuccess;
        this.errorCode = errorCode;
    }

    public TreeNode getData() {
        return data;
    }

    public SearchResult setData(TreeNode data) {
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public SearchResult setSuccess(boolean success) {
        isSuccess = success;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public SearchResult setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }
}
