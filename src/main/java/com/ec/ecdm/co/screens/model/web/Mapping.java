/*
 * Holds one mapping definition as a bean of nullable strings, with a getter and setter for each
 * field except worksheet and origin, which have only getters and are derived when setPathOrigin is
 * called.
 */
package com.ec.ecdm.co.screens.model.web;

public class Mapping {

	
	private String id=null;
	private String code=null;
	private String pathOrigin=null;
	/**
	 * These two have no initialiser but, being fields, also start as null.
	 */
	private String sourceMappingNo;
	private String sourcePathNo;
	private String type=null;
	private String path=null;
	private String pathParam1=null;
	private String pathParam2=null;
	private String pathParam3=null;
	private String sortOrder=null;
	private String worksheet=null;
	private String origin=null;
	private String mappingType=null;
	private String key1=null;
	private String key2=null;
	private String key3=null;
	private String key4=null;
	private String ecKey = null;
	
	public Mapping(){
		
	}

	public String getWorksheet(){
		return worksheet;
	}
	
	public String getOrigin(){
		return origin;
	}	
	
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }

    public String getPathOrigin() {
        return pathOrigin;
    }
    /**
     * Splits the value at its last dot, e.g. Sheet1.B5 gives worksheet Sheet1 and origin B5, and
     * My.Sheet.C3 gives My.Sheet and C3.
     */
    public void setPathOrigin(String pathOrigin) {
        this.pathOrigin = pathOrigin;
        setWorksheet(pathOrigin);
    }
    
    private void setWorksheet(String pathOrigin){
    	// A null value, a value with no dot, or one whose only dot is its first character leaves
    	// worksheet and origin at whatever they held before, so such a call does not clear them.
    	if (pathOrigin != null){
    		int i = pathOrigin.lastIndexOf(".");
    		if (i > 0){
    			worksheet = pathOrigin.substring(0,i);
    			// A trailing dot, as in Sheet1., gives an empty origin.
    			setOrigin(pathOrigin.substring(i + 1,pathOrigin.length()));
    		}
    	}
    }
    private void setOrigin(String origin){
    	this.origin = origin;
    }

    public String getSourceMappingNo() {
        return sourceMappingNo;
    }
    public void setSourceMappingNo(String sourceMappingNo) {
        this.sourceMappingNo = sourceMappingNo;
    }
    
    public String getSourcePathNo() {
        return sourcePathNo;
    }
    public void setSourcePathNo(String sourcePathNo) {
        this.sourcePathNo = sourcePathNo;
    }
    
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    public String getPathParam1() {
        return pathParam1;
    }
    public void setPathParam1(String pathParam1) {
        this.pathParam1 = pathParam1;
    }

    public String getPathParam2() {
        return pathParam2;
    }
    public void setPathParam2(String pathParam2) {
        this.pathParam2 = pathParam2;
    }

    public String getPathParam3() {
        return pathParam3;
    }
    public void setPathParam3(String pathParam3) {
        this.pathParam3 = pathParam3;
    }

    public String getSortOrder() {
        return sortOrder;
    }
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    /**
     * mappingType is stored independently of type; nothing here links the two.
     */
    public void setMappingType(String mappingType){
        this.mappingType = mappingType;
    }

    public String getMappingType(){
        return mappingType;
    }

    public void setKey1(String key1){
        this.key1 = key1;
    }

    public String getKey1(){
        return key1;
    }

    public void setKey3(String key3){
        this.key3 = key3;
    }

    public String getKey3(){
        return key3;
    }

    public void setKey2(String key2){
        this.key2 = key2;
    }

    public String getKey2(){
        return key2;
    }

    public void setKey4(String key4){
        this.key4 = key4;
    }

    public String getKey4(){
        return key4;
    }
    
    public void setEcKey(String ecKey){
     this.ecKey = ecKey;   
    }
    
    public String getEcKey(){
        return ecKey;
    }	
}
