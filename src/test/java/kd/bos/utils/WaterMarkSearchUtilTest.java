/*
 * Checks that WaterMarkSearchUtil walks the tree loaded by WaterMarkLoadUtils.loadCloudNodes one
 * match per call for a given text. Repeated calls with the same text move from the cloud node to
 * the app node to the form. One more call reports failure with error code 0, clear starts that
 * text over, and a new text starts its own search. A text that matches nothing fails with error
 * code 1.
 */
package kd.bos.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;

class WaterMarkSearchUtilTest {

    @Test
    void stepsFromCloudToAppToFormThenFinishesAndStartsAgain() {
        WaterMarkSearchUtil search = new WaterMarkSearchUtil(root());
        assertEquals("C1FI", search.search("财务").getData().getId());
        assertEquals("ar_finarbill", search.search("财务").getData().getId());
        SearchResult done = search.search("财务");
        assertFalse(done.isSuccess());
        assertEquals(0, done.getErrorCode());
        search.clear("财务");
        assertEquals("C1FI", search.search("财务").getData().getId());
        // another text starts a new search
        assertEquals("A1AR", search.search("应收").getData().getId());
        assertEquals("ar_finarbill", search.search("应收").getData().getId());
    }

    @Test
    void nothingFound() {
        SearchResult result = new WaterMarkSearchUtil(root()).search("无此项");
        assertFalse(result.isSuccess());
        assertEquals(1, result.getErrorCode());
    }

    private static TreeNode root() {
        TreeNode root = new TreeNode("", "rootNode", "全部");
        WaterMarkLoadUtils.loadCloudNodes(root);
        return root;
    }
}
