/*
 * Base for entities that keep their fields in an in-memory IData cache and track unsaved changes
 * with a dirty flag. Subclasses supply refresh to load the cache and persist to write it back.
 * Every setter, and any remove of a present key, reassigns the cache and marks it dirty. The
 * retrieve helpers cast stored values to the requested type, so each key must hold the type its
 * reader expects.
 */
package bd.domainentities.core

import bd.dbentities.core._

// Utility class for cached entity. Maintains a cache of the entity to avoid unnecessary database calls.
abstract class CachedEntity(dataStore : DataStore, entityType : String, name : Option[String]) extends BdJsonEntity(dataStore, entityType, name) {

    //The cached entity
    protected var cache:IData = IData.empty;

    //Denotes that the cache was changed and should be persisted
    protected var dirty = false;

    //Refresh cache content from database
    def refresh();

    //Persist cache to database
    def persist();

    def jsonString : String = {
        // Builds the entity type followed by the cache's toString in parentheses.
        entityType + "(" + cache.toString + ")";
    }

    def isDirty : Boolean =  {
        dirty;
    }

    /**
     * A missing key gives the default, which is null unless one is passed; a stored non-String
     * value throws ClassCastException.
     */
    protected def retrieveString(item:String, default:String = null) : String = {
        cache.get(item) match {
            case Some(x) => x.asInstanceOf[String]
            case _ => default
        }
    }

    /**
     * The cast unboxes rather than converts, so a stored Integer throws ClassCastException instead
     * of becoming a Double.
     */
    protected def retrieveDouble(item:String, default:Double = 0.0d) = {
        cache.get(item) match {
            case Some(x) => x.asInstanceOf[Double]
            case _ => default
        }
    }

    protected def retrieveBoolean(item:String, default:Boolean = false) = {
        cache.get(item) match {
            case Some(x) => x.asInstanceOf[Boolean]
            case _ => default
        }
    }

    /**
     * Expects a TraversableOnce of strings, such as a Seq written by setSequence, and copies it
     * into a new array; a missing key gives None.
     */
    protected def retrieveArray(item:String) : Option[Array[String]] = {
        cache.get(item) match {
            case Some(x) => Some(x.asInstanceOf[TraversableOnce[String]].toArray)
            case _ => None
        }
    }

    /**
     * Returns null rather than an empty map when the key is absent, so callers must check for
     * null.
     */
    protected def retrieveMap(item:String) : (Map[String, String]) = {
        if (cache.get(item).isDefined) {
            return cache.get(item).get.asInstanceOf[Map[String, String]];
        } else {
            return null;
        }
    }

    protected def retrieveAny(item:String) : Option[Any] = {
        cache.get(item);
    }

    /**
     * Overwrites any existing value for the key; the change reaches the database only when persist
     * is called.
     */
    protected def setString(key:String, value:String) {
        cache = (cache + ((key, value)));
        dirty = true;
    }

    protected def setDouble(key:String, value:Double) {
        cache = (cache + ((key, value)));
        dirty = true;
    }

    protected def setBoolean(key:String, value:Boolean) {
        cache = (cache + ((key, value)));
        dirty = true;
    }

    protected def remove(key:String) {
        // A key that is absent leaves both the cache and the dirty flag unchanged.
        if (cache.apply(key).isDefined) {
            cache = cache - key
            dirty = true;
        }	
    }

    protected def setSequence(key:String, seq : Seq[String]) {
        cache = cache + ((key, seq));
        dirty = true;
    }

    protected def setMap(key:String, map:Map[String, String]) {
        cache = cache + ((key, map));
        dirty = true;
    }

    protected def setAny(key:String, value:Any) {
        cache = cache + ((key, value));
        dirty = true;
    }

}
