package com.garravia.edt.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A day of a week: id 0 is Monday, 6 is Sunday; modules are kept in the order they are added.
 */
public class Day {
	private int				id;
	private String			name;
	private List<Module>	modules	= new ArrayList<Module>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addModule(Module module) {
		modules.add(module);
	}

	/**
	 * The list itself is returned, not a copy; adding to it works like addModule and keeps the
	 * same order.
	 */
	public List<Module> getModules() {
		return modules;
	}
}
