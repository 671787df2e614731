/*
 * Adds to RequestWithSessionId two abstract getters naming a value field and a type field.
 */
package pl.solnelix.gonetdroid.requests;

public abstract class RequestDataSet extends RequestWithSessionId 
{
	
	public abstract String getValueField();
	
	public abstract String getTypeField();

}
