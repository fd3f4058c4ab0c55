/*
 * Name/value pair held in two text buffers, where setting the name strips one known metadata
 * prefix so that only the bare key is stored and returned.
 */
package JalraTor;

public class MetadataHeader implements Cloneable {

	private TextBuffer name;
	private TextBuffer value;
	
	public MetadataHeader() {
		this.name = new TextBuffer(); 
		this.value = new TextBuffer(); 
	}
	
	public MetadataHeader(String name, String value) { 
		this.name = new TextBuffer(); 
		this.value = new TextBuffer(); 
		this.setName(name);
		this.setValue(value);
	}
	
	public String getName() { 
		return this.name.getText(); 
	}
	public void setName(String value) { 
		this.name.setText(value);
		// Strip the storage provider's metadata prefix
		if (this.name.startsWith("x-amz-meta-")) {
			// 11 and 12 are the lengths of the two prefixes, so x-goog-meta-owner becomes owner.
			// Only one prefix is removed, and the two-argument constructor goes through this same
			// path.
			this.name.deleteLeading(11);
		} else if (this.name.startsWith("x-goog-meta-")) {
			this.name.deleteLeading(12);
		}
	}
	
	public String getValue() { 
		return this.value.getText(); 
	}
	public void setValue(String value) { 
		this.value.setText(value); 
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy gets its own name and value buffers holding the same text.
		MetadataHeader copy = (MetadataHeader) super.clone();
		copy.name = new TextBuffer();
		copy.name.setText(this.name.getText());
		copy.value = new TextBuffer();
		copy.value.setText(this.value.getText());
		return copy;
	}
	
}
