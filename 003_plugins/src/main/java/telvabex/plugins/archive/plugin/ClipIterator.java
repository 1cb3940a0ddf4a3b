package telvabex.plugins.archive.plugin;

import java.util.Iterator;
import java.util.NoSuchElementException;

import telvabex.catdv.plugin.Clip;

/** 
 * Handles expanding all clips in an array as individual clips if they are metaclips
 */
public class ClipIterator implements Iterator {

	private Clip[] clips;
	private int index = 0;
	/**
	 * Position inside the current metaclip's member array. It is reset to 0 whenever index moves
	 * on.
	 */
	private int metaclipIndex = 0;

	public ClipIterator(Clip[] clips) {
		this.clips = clips;
	}
		
	/* 
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		return index < clips.length;
	}

	/* 
	 * @see java.util.Iterator#next()
	 */
	public Clip next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		
		Clip clip;
		
		// A metaclip is replaced by its members. For clips [A, M(m1, m2)], the iterator yields A,
		// m1, m2. A non-null members array must not be empty, because element 0 is read before the
		// length check.
		if(clips[index].getMetaclipMembers() != null) {
			clip = clips[index].getMetaclipMembers()[metaclipIndex++];
			
			if(metaclipIndex >= clips[index].getMetaclipMembers().length) {
				index++;
				metaclipIndex = 0;
			}
		} else {
			clip = clips[index++];
		}
		
		return clip;
	}
}
