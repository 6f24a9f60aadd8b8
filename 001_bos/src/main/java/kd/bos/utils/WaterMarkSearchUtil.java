/*
 * Finds tree nodes whose text matches a search string and hands back one match per call, so a
 * caller can step through the matches. The first call for a given text fills a queue in a fixed
 * order: level-1 matches, then level-2 matches limited to app ids from
 * WaterMarkLoadUtils.queryBizappByName, then level-3 matches limited to entity ids from
 * queryEntityByText. Before matching, WaterMarkLoadUtils is asked to load app and entity nodes
 * under the relevant parents. Later calls with the same text poll that queue. A different text
 * clears the queue and re-arms collection, so the queue, the last text and the flags are state
 * shared across calls.
 */
package kd.bos.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

public class WaterMarkSearchUtil implements Serializable {

    private static final long serialVersionUID = 2022046614691331240L;

    /**
     * Level-1 children of this node are matched directly and used as parents for the app and
     * entity lookups; it must be set before search is called.
     */
    private TreeNode root;

    /**
     * Pending matches in first-in, first-out order: cloud matches first, then app matches, then
     * entity matches.
     */
    private Queue<TreeNode> searchNodesQueue = new LinkedList<>();

    private String oldSearchText;

    /**
     * Once true for the current text, a drained queue is not refilled, so search reports failure
     * instead of cycling through the matches again.
     */
    private boolean searched = false;

    private boolean loadedAllApp = false;

    /**
     * Holds whether collection found nothing at all, which separates "no match" (error code 1)
     * from "matches used up" (error code 0).
     */
    private boolean searchedEmpty = false;

    public WaterMarkSearchUtil() {

    }

    public WaterMarkSearchUtil(TreeNode root) {
        this.root = root;
    }


    private void loadAllApp() {
        if (this.loadedAllApp) {
            return;
        }
        List<TreeNode> cloudTreeNodes = root.getChildren();
        for (TreeNode cloudTreeNode : cloudTreeNodes) {
            WaterMarkLoadUtils.loadAppNodes(cloudTreeNode);
        }
        this.loadedAllApp = true;
    }

    private void collectSearchNodes(String searchText) {
        if (this.searched) {
            return;
        }
        searchCloud(searchText);
        searchApp(searchText);
        searchEntity(searchText);
        this.searched = true;
        // Read only after all three levels have added to the queue, so it is true only when none
        // of them matched.
        this.searchedEmpty = searchNodesQueue.isEmpty();
    }

    public SearchResult search(String searchText) {
        SearchResult result = new SearchResult();
        // A new text drops the matches left from the previous text before anything is polled.
        if (!StringUtils.equals(searchText, this.oldSearchText)) {
            clear(searchText);
        }
        // Pop one search node from queue
        TreeNode searchNode = this.searchNodesQueue.poll();
        // Queued matches are served without querying again, and collection is skipped.
        if (searchNode != null) {
            result.setSuccess(true).setData(searchNode);
            return result;
        }

        collectSearchNodes(searchText);

        // Pop the first node of queue
        searchNode = this.searchNodesQueue.poll();

        if (searchNode != null) {
            result.setSuccess(true).setData(searchNode);
            return result;
        } else {
            // if searchedEmpty then err code is 1
            int errCode = this.searchedEmpty ? 1 : 0;
            result.setSuccess(false)
                    .setErrorCode(errCode);
            return result;
        }
    }

    /**
     * searchedEmpty is not reset here because the next collection recomputes it.
     */
    public void clear(String searchText) {
        this.searchNodesQueue.clear();
        this.oldSearchText = searchText;
        this.searched = false;
    }

    private void searchCloud(String searchText) {
        List<TreeNode> cloudNodes = this.root.getChildren();
        if (cloudNodes == null || cloudNodes.isEmpty()) {
            return;
        }
        List<TreeNode> searchedCloud = new ArrayList<>(10);
        // level 1: cloud nodes
        this.root.getTreeNodeListByText(searchedCloud, searchText, 1);
        this.searchNodesQueue.addAll(searchedCloud);
    }

    private void searchApp(String searchText) {
        Map<String, Set<String>> searchAppMap = WaterMarkLoadUtils.queryBizappByName(searchText);
        List<TreeNode> searchedAppNodes = new ArrayList<>(10);
        Set<String> searchedAppIds = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> entry : searchAppMap.entrySet()) {
            // Each cloud key from the query has its app nodes loaded, and the ids of those loaded
            // apps become the allow-list for level-2 matches.
            TreeNode cloudNode = this.root.getTreeNode(entry.getKey());
            List<TreeNode> nodes = WaterMarkLoadUtils.loadAppNodes(cloudNode);
            Set<String> appIds = nodes.stream().map(child -> child.getId()).collect(Collectors.toSet());
            searchedAppIds.addAll(appIds);
        }

        // level 2: app nodes
        this.root.getTreeNodeListByText(searchedAppNodes, searchText, 2);
        // A level-2 node is queued only if its text matches and its id belongs to a loaded app
        // returned by the query.
        List<TreeNode> collect = searchedAppNodes.stream().filter(appNode -> searchedAppIds.contains(appNode.getId())).collect(Collectors.toList());
        this.searchNodesQueue.addAll(collect);
    }

    private void searchEntity(String searchText) {
        Map<String, Set<String>> searchEntityMap = WaterMarkLoadUtils.queryEntityByText(searchText);
        List<TreeNode> searchEntityNodes = new ArrayList<>(10);
        Set<String> searchEntityIds = new HashSet<>(16);

        for (Map.Entry<String, Set<String>> entry : searchEntityMap.entrySet()) {
            String appId = entry.getKey();
            String cloudId = WaterMarkLoadUtils.searchCloudIdByAppId(appId);
            TreeNode cloudNode = this.root.getTreeNode(cloudId);
            // Apps whose cloud is not in the tree are skipped, so their entities never reach the
            // queue.
            if (cloudNode == null) {
                continue;
            }
            WaterMarkLoadUtils.loadAppNodes(cloudNode);
            TreeNode appNode = cloudNode.getTreeNode(appId);
            WaterMarkLoadUtils.loadEntityNodes(appNode);
            // The allowed ids come from the query result, but a node must also match the text at
            // level 3 to be queued.
            searchEntityIds.addAll(entry.getValue());
        }

        // level 3: entity nodes
        this.root.getTreeNodeListByText(searchEntityNodes, searchText, 3);

        List<TreeNode> collect = searchEntityNodes.stream().filter(entityNode -> searchEntityIds.contains(entityNode.getId())).collect(Collectors.toList());
        this.searchNodesQueue.addAll(collect);
    }

    private boolean containsText(TreeNode node, String searchText) {
        return node.getText().contains(searchText);
    }

    // getter and setter

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public String getOldSearchText() {
        return oldSearchText;
    }

    public void setOldSearchText(String oldSearchText) {
        this.oldSearchText = oldSearchText;
    }

    public boolean isSearched() {
        return searched;
    }

    public void setSearched(boolean searched) {
        this.searched = searched;
    }

    public boolean isLoadedAllApp() {
        return loadedAllApp;
    }

    public void setLoadedAllApp(boolean loadedAllApp) {
        this.loadedAllApp = loadedAllApp;
    }

    public Queue<TreeNode> getSearchNodesQueue() {
        return searchNodesQueue;
    }

    /**
     * Replacing the queue leaves the searched flag unchanged, so the next search serves from the
     * new queue without collecting again.
     */
    public void setSearchNodesQueue(Queue<TreeNode> searchNodesQueue) {
        this.searchNodesQueue = searchNodesQueue;
    }

    public boolean isSearchedEmpty() {
        return searchedEmpty;
    }

    public void setSearchedEmpty(boolean searchedEmpty) {
        this.searchedEmpty = searchedEmpty;
    }
}
