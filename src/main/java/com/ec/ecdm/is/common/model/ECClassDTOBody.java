/*
 * Carries a list of class records through the job pipeline and renders them as text for display.
 * Records are added one at a time or in bulk. getClassRecords returns the list by reference, so
 * callers that add to it change the body.
 */
package com.ec.ecdm.is.common.model;

import com.ec.frmw.is.dc.core.data.DTOBody;

import java.util.LinkedList;
import java.util.List;

/**
 * ECClass data to be written to database
 */

public class ECClassDTOBody implements DTOBody {

        /**
         * Insertion order is kept, so getBodyAsString prints records in the order they were added.
         */
        private List<ClassRecord> classRecords = new LinkedList<ClassRecord>();

        public ECClassDTOBody() {
                super();
        }

        public void addMultipleClassRecord(List<ClassRecord> classRecordBuffer) {
                classRecords.addAll(classRecordBuffer);
        }

        @Override
        public String getBodyAsString() {
                StringBuilder sb = new StringBuilder();

                // loop through all classRecords
                for (ClassRecord classRecord : classRecords) {
                        sb.append("** Record **\n");
                        // Each record must have its ECClass set; a record without one fails here.
                        sb.append("Class name: " + classRecord.getEcClass().getName()
                                        + "\n");
                        sb.append("Class type: " + classRecord.getEcClass().getType()
                                        + "\n");

                        sb.append("Attributes:\n");

                        // Attributes come from a hash-keyed set, so their print order within a
                        // record is not fixed.
                        for (ECClassAttribute classAttribute : classRecord
                                        .getAttributesWithValue()) {
                                ECClassAttributeValue classAttributeValue = classRecord
                                        .getAttributeValue(classAttribute);

                                String classAttributeValueString;
                                if (classAttributeValue == null) {
                                        classAttributeValueString = "null";
                                } else {
                                        classAttributeValueString = classAttributeValue
                                                        .getAsString();
                                }

                                // Example: attribute DEPTH of type NUMBER with value 10 renders as
                                // "DEPTH (NUMBER) = 10".
                                sb.append(classAttribute.getName() + " ("
                                                + classAttribute.getType() + ") = "
                                                + classAttributeValueString + "\n");
                        }

                        sb.append("\n");

                }
                return sb.toString();
        }

        public List<ClassRecord> getClassRecords() {
                return classRecords;
        }

        public void addClassRecord(ClassRecord classRecord) {
                classRecords.add(classRecord);
        }
}
