package cn.seltevel.bakevm.pojo;

/**
 * The file server's answer type; the same {"Result": ...} / {"Error": ...} wrapper.
 */
public class EntityT<T> extends ResultEntity<T> {
}
