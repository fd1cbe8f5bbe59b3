/*
 * Runs the client once against a live server. It authenticates, uploads a file, creates a task
 * holding that file, then closes the task into a list. It then creates a task by form and prints
 * what each read call returns.
 */
package blog.greengoblet.pyrus.example

import blog.greengoblet.pyrus.api.PyrusApiClient
import blog.greengoblet.pyrus.api.model.PyrusRateLimit
import blog.greengoblet.pyrus.api.model.form.field.TextFormField
import blog.greengoblet.pyrus.api.model.task.PyrusTaskAction
import blog.greengoblet.pyrus.api.request.CreateTaskByFormRequest
import blog.greengoblet.pyrus.api.request.CreateTaskRequest
import blog.greengoblet.pyrus.api.request.EditTaskRequest
import java.io.File

/**
 * Uses the library against a Pyrus server.
 *
 * Arguments: the API url, the login, the security key, a file to upload, a form id, the id of a text field
 * of that form, and a list id.
 */
fun main(args: Array<String>) {
    // Needs seven arguments: four are read here and three more after dropping those four. With
    // fewer, one of these two lines throws an index error.
    val (url, login, securityKey, path) = args
    val (formId, fieldId, listId) = args.drop(4)
    val client = PyrusApiClient.Builder()
        .withUrl(url)
        .withRateLimitCallback(object : PyrusApiClient.RateLimitCallback {
            override fun onRateLimitChanged(rateLimit: PyrusRateLimit) = println("Rate limit: $rateLimit")
        })
        .build()

    // The calls after this one rely on the token it obtains, so it has to come first.
    println("Access token: ${client.authenticate(login, securityKey)}")
    val guid = client.uploadAttachment(File(path))
    println("Uploaded $path: $guid")
    val task = client.createTask(CreateTaskRequest(subject = "Example", text = "Check $path", attachments = listOf(guid)))
    println("Created: $task")
    // The FINISHED action closes the task, so the list fetch below needs includeArchived to show
    // it.
    val edited = client.editTask(task.id, EditTaskRequest(
        text = "Checked", action = PyrusTaskAction.FINISHED, addedListIds = listOf(listId)))
    println("Edited: $edited")
    println("Fetched: ${client.fetchTaskById(task.id)}")
    println("Form: ${client.fetchFormById(formId)}")
    // formId and fieldId must parse as integers, or toInt throws NumberFormatException.
    val byForm = client.createTaskByForm(CreateTaskByFormRequest(formId.toInt(), listOf(TextFormField(fieldId.toInt(), "Made by the example"))))
    println("Created by form: $byForm")
    println("List $listId: ${client.fetchTaskByListId(listId, includeArchived = true)}")
    println("Inbox: ${client.fetchInbox()}")
    println("Lists: ${client.fetchLists()}")
    println("Contacts: ${client.fetchContacts()}")
}
