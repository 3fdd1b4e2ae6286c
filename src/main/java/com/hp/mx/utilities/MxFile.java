package com.hp.mx.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A File with the few text operations the SSH set-up needs. delete() removes a folder together
 * with what it holds.
 */
public class MxFile extends File {

	public MxFile(String pathname) {
		super(pathname);
	}

	public MxFile(File parent, String child) {
		super(parent, child);
	}

	/**
	 * The lines of this file that contain text.
	 */
	public List findLinesWith(String text) throws IOException {
		List found = new ArrayList();
		for (String line : Files.readAllLines(toPath()))
			if (line.indexOf(text) >= 0)
				found.add(line);
		return found;
	}

	/**
	 * Copies this file to dest; an existing dest is replaced only when overwrite is true.
	 */
	public void copy(MxFile dest, boolean overwrite) throws IOException {
		if (overwrite)
			Files.copy(toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(toPath(), dest.toPath());
	}

	/**
	 * Appends the content of source to this file.
	 */
	public void append(File source) throws IOException {
		Files.write(toPath(), Files.readAllBytes(source.toPath()), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	public boolean delete() {
		File[] children = listFiles();
		if (children != null)
			for (File child : children)
				new MxFile(this, child.getName()).delete();
		return super.delete();
	}
}
