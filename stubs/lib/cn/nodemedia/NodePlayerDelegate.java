// Stand-in for NodeMediaClient's NodePlayerDelegate (not served by the registries here).
package cn.nodemedia;

public interface NodePlayerDelegate {
    void onEventCallback(NodePlayer player, int event, String msg);
}
