/*
 * Checks the metadata line built from a post, where each set field becomes a readable label and
 * the labels are joined by a bullet.
 */
package com.app.campusconnect.utils;

import static org.junit.Assert.assertEquals;

import com.app.campusconnect.post.model.Post;

import org.junit.Test;

/**
 * The metadata line under a post's author, with and without its academic details.
 */
public class PostUIUtilsTest {

    @Test
    public void metadataNamesDepartmentYearSemesterSubjectTypeAndDownloads() {
        // The file URL is set beside the download count; the labels come out as B.Tech and PYQ
        // from btech and pyq.
        Post post = new Post();
        post.setDepartment("btech");
        post.setYear(2);
        post.setSemester(3);
        post.setSubject("DBMS");
        post.setType("pyq");
        post.setFileUrl("http://127.0.0.1:54321/storage/v1/object/public/posts/file_1.pdf");
        post.setDownloadCount(4);
        assertEquals("B.Tech • Year 2 • Sem 3 • DBMS • PYQ • 4 downloads", PostUIUtils.buildMetadataForPost(post));
    }

    @Test
    public void metadataWithoutYearSemesterOrSubjectLeavesThemOut() {
        Post post = new Post();
        post.setCategory("project_showcase");
        assertEquals("Project Showcase", PostUIUtils.buildMetadataForPost(post));
        // Once department and type are set, the expected line drops the category that was shown
        // before.
        post.setDepartment("bca");
        post.setType("event");
        assertEquals("BCA • Event", PostUIUtils.buildMetadataForPost(post));
    }
}
