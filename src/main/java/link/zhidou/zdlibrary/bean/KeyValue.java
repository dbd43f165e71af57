package link.zhidou.zdlibrary.bean;

/**
 * A key with its value.
 */
public class KeyValue<K, V> {

    public K key;
    public V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
