package com.ec.ecdm.is.common.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a single record of a class that will be written to the database
 */
public class ClassRecord {

        private static final String LAST_UPDATED_ATTRIBUTE_NAME = "LAST_UPDATED_DATE";
        private static final String CREATED_ATTRIBUTE_NAME = "CREATED_DATE";

        private ECClass ecClass;

        /**
         * Keyed by attribute, so the hash and equality of ECClassAttribute decide identity. Adding
         * the same attribute twice replaces the earlier value.
         */
        private Map<ECClassAttribute, ECClassAttributeValue> values = new HashMap<ECClassAttribute, ECClassAttributeValue>();
        private Map<ECClassAttribute, ClassAttributeUOM> uoms = new HashMap<ECClassAttribute, ClassAttributeUOM>();

        public ECClass getEcClass() {
                return ecClass;
        }

        public void setEcClass(ECClass ecClass) {
                this.ecClass = ecClass;
        }

        /**
         * Adds the ECClassAttribute/ECClassAttributeValue pair to the internal
         * value map
         * 
         * @param classAttribute
         * @param classAttributeValue
         */
        public void addAttributeValue(ECClassAttribute classAttribute,
                        ECClassAttributeValue classAttributeValue) {
                // A null value is allowed. The attribute still counts as having a value in
                // getAttributesWithValue.
                values.put(classAttribute, classAttributeValue);
        }

        /**
         * Gets the value for the provided ECClassAttribute
         * 
         * @param classAttribute
         *                attribute whose value is to be retrieved
         * @return the ECClassAttributeValue assigned to the provided attribute
         */
        public ECClassAttributeValue getAttributeValue(
                        ECClassAttribute classAttribute) {
                return values.get(classAttribute);
        }

        /**
         * Retrieves all the ECClassAttributes that have values set
         * 
         * @return Set of ECClassAttributes
         */
        public Set<ECClassAttribute> getAttributesWithValue() {
                // This is the live key set of the value map, not a copy. Keys whose value is null
                // are included.
                return values.keySet();
        }

        /**
         * Adds the ECClassAttribute/ClassAttributeUOM pair to the internal UOM
         * map
         * 
         * @param classAttribute
         * @param classAttributeUOM
         */
        public void addAttributeUOM(ECClassAttribute classAttribute,
                        ClassAttributeUOM classAttributeUOM) {
                // Replaces any earlier conversion for the same attribute.
                uoms.put(classAttribute, classAttributeUOM);
        }

        /**
         * Gets the UOM conversion for the provided ECClassAttribute
         * 
         * @param attribute
         *                attribute to get UOM conversion for
         */
        public ClassAttributeUOM getAttributeUOM(ECClassAttribute attribute) {
                return uoms.get(attribute);
        }

        /**
         * Gets the last synch attribute value from the list of values
         * associated with the class record. This searches for the
         * LAST_UPDATED_ATTRIBUTE_NAME and returns its value if it exists. If
         * the LAST_UPDATED_ATTRIBUTE_NAME is not found, this looks for the
         * CREATED_ATTRIBUTE_NAME and returns its value if it's set. If neither
         * attributes are found, or neither have set values, null is returned.
         * Note that this implementation searches the attributes by name, and
         * thus if the attribute names for these attributes change, then this
         * needs to be updated.
         */
        public ECClassAttributeValue getLastSynchAttributeValue() {
                ECClassAttributeValue attributeValue = null;

                // Iterate through all attributes to find the last synch attribute
                for (ECClassAttribute attribute : values.keySet()) {
                        // Names are compared upper-cased, so "Last_Updated_Date" matches as well.
                        // A LAST_UPDATED_DATE value ends the search only when it is non-null.
                        // CREATED_DATE is kept even when null. If several attributes share that
                        // name, the one iterated last wins, and HashMap order decides which that
                        // is.
                        if (attribute.getName().toUpperCase()
                                        .equals(LAST_UPDATED_ATTRIBUTE_NAME)
                                        && values.get(attribute) != null)
                                return values.get(attribute);
                        else if (attribute.getName().toUpperCase()
                                        .equals(CREATED_ATTRIBUTE_NAME))
                                attributeValue = values.get(attribute);
                }

                // Return created date attribute if last update date attribute is not
                // set, otherwise just return null
                return attributeValue;
        }
}
