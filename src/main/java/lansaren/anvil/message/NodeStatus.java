/*
 * The role a node reports in a status event: leader or follower.
 */
package lansaren.anvil.message;

public enum NodeStatus {
    LEADER, FOLLOWER
}
