package app.call;

/**
 * The storage the collection views of MapCollections read and write.
 */
abstract class MapStorage extends MapCollections<Object, Object> {
}
