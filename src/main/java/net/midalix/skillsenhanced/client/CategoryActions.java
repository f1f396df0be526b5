/*
 * Client-side requests on skill categories, each addressed by namespace and category id.
 */
package net.midalix.skillsenhanced.client;

public interface CategoryActions {
	void requestCategories();
	void importCategory(String namespace, String categoryId);
	void createCategory(String namespace, String categoryId);
	void deleteCategory(String namespace, String categoryId);
}
