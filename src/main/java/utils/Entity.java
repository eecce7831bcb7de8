package utils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class which is used to manage entities like &lt; or &gt;
 */
public class Entity {
    /** Hash table with possible entities */
    private final Hashtable entities;

    /**
     * Constructor of default entities.
     */
    public Entity() {
        entities = new Hashtable();

        entities.put("&lt;", "<");
        entities.put("&60;", "<");
        entities.put("&gt;", ">");
        entities.put("&62;", ">");
        entities.put("&39;", "'");
        entities.put("&amp;", "&");
        entities.put("&quot;", "\"");
    }

    /**
     * Returns the escape character as String.
     * @param index chars of escape character
     * @return escape character as String
     */
    public String getEntity(String index) {
        // Unknown keys give null.
        return((String) entities.get(index));
    }

    /**
     * Strips off the entities from a String and replaces the entities with characters
     * 
     * @param input String to be stripped
     */
    public String stripEntity(String input) {
        Enumeration enumeration;
        String key, value, temp;

        // Keys come in unspecified Hashtable order, so "&amp;lt;" may yield "&lt;" or "<".
        for(enumeration = entities.keys() ; enumeration.hasMoreElements() ; ) {
            key = (String) enumeration.nextElement();
            value = (String) entities.get(key);
            temp = input;
            // A null input is returned as null.
            if((input != null) && (key != null)) {
                if(value == null)
                    value = "";
                // Searching resumes just after the inserted value, so one pass never rescans its
                // own output; for example, "a&lt;b" becomes "a<b" and the next search starts at
                // index 2.
                for(int offset = temp.indexOf(key) ; offset != -1 ; offset = temp.indexOf(key, offset + value.length()))
                    temp = temp.substring(0, offset) + value + temp.substring(offset + key.length());
            }
            input = temp;
        }
        return input;
    }

    /**
     * Checks if a String is a entity.
     * 
     * @param index String to be checked
     */
    public boolean isEntity(String index) {
        return entities.containsKey(index);
    }
}
