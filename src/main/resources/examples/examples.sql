--
-- Puts the two example definitions of the example endpoints into the definition repository
-- (YAO_DEFINITIONS) of the engine database target/db/dranovex; see the README. LOAD_FILE reads a
-- path relative to the database folder (target/db), so the paths lead back to the project root.
-- Running it again replaces the examples.
--

DELETE FROM YAO_DEFINITIONS WHERE DEF_ID IN ('_1685709515655', '_1685709821889');

INSERT INTO YAO_DEFINITIONS (DEF_ID, DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION, HEAD)
VALUES ('_1685709515655', 'Example: message start event', 1,
LOAD_FILE('../../src/main/resources/examples/_1685709515655.bpmn'),
'dranovex', 'Started by ExampleEndPoint.register (user)', CURRENT_TIMESTAMP, 1, 1);

INSERT INTO YAO_DEFINITIONS (DEF_ID, DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION, HEAD)
VALUES ('_1685709821889', 'Example: receive task', 1,
LOAD_FILE('../../src/main/resources/examples/_1685709821889.bpmn'),
'dranovex', 'Receive task completed by ExampleEndPointForReceiveTask.receive (message, instance id)', CURRENT_TIMESTAMP, 1, 1);

COMMIT;
