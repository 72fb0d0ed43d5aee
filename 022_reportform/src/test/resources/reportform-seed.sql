-- A small process-asset library (workspace 7d3ca852-...) with org, publications and report settings.
INSERT INTO ORGCOMPANY (ID, COMPANYNAME, CLOSED) VALUES ('8911e732-b42a-4556-853f-ad32761bcbee', 'Yili', 0);
INSERT INTO ORGDEPARTMENT (ID, COMPANYID, DEPARTMENTNAME, PARENTDEPARTMENTID, LAYER, ORDERINDEX, CLOSED) VALUES
 ('d1', '8911e732-b42a-4556-853f-ad32761bcbee', 'Quality', '0', 1, 1, 0),
 ('d2', '8911e732-b42a-4556-853f-ad32761bcbee', 'Quality Lab', 'd1', 2, 1, 0);
INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, POSITION_NO, POSITION_NAME, CLOSED) VALUES
 ('u0', 'admin', 'Admin', 'd1', 'POS1', 'Manager', 0);
INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLVERSIONID, PLVER, PLMETHODID, PLCATEGORY, PLLEVEL, PLORDERINDEX, PLRID, ISPUBLISH, ISUSE, CREATEDATE, CREATEUSER, MODIFYDATE, MODIFYUSER, VIEWCOUNT, EXT3, EXT5, EXT6) VALUES
 ('F1', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Quality domain', 'process', 'F1', 1, 'process.framework', 'process', 1, 1, 'F1', 1, 1, '2024-01-01', 'admin', '2024-01-02', 'admin', 0, NULL, NULL, NULL),
 ('F2', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Inspection', 'F1', 'F2', 1, 'process.framework', 'process', 2, 1, 'F2', 1, 1, '2024-01-01', 'admin', '2024-01-02', 'admin', 0, NULL, NULL, NULL),
 ('P1', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Incoming inspection', 'F2', 'P1', 1, 'process.epc', 'process', 3, 1, 'P1', 1, 1, '2024-02-01', 'admin', '2024-02-02', 'admin', 7, NULL, NULL, NULL),
 ('P2', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Sampling', 'F2', 'P2', 1, 'process.epc', 'process', 3, 2, 'P2', 1, 1, '2024-02-01', 'admin', '2024-02-02', 'admin', 3, NULL, NULL, NULL),
 ('C1', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Inspection rule', 'control', 'C1', 1, 'control.policy', 'control', 1, 1, 'C1', 1, 1, '2024-03-01', 'admin', '2024-03-02', 'admin', 5, NULL, NULL, NULL),
 ('R1', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Roles', 'org', 'R1', 1, 'org.role', 'org', 1, 1, 'R1', 1, 1, '2024-01-01', 'admin', '2024-01-02', 'admin', 0, NULL, NULL, NULL);
INSERT INTO APP_ACT_COE_PAL_METHOD_ATTR (ID, WSID, METHODID, ATTRKEY, TITLE, ATTRTYPE, REF, ISUSE, ORDERINDEX) VALUES
 ('ma1', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'process.framework', 'Frame_type', 'Frame type', 'string', '{}', 1, 1),
 ('ma2', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'process.epc', 'Issuing_department', 'Issuing department', 'awsorg', '{}', 1, 1),
 ('ma3', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'process.epc', 'Drafted_and_revised_date', 'Date', 'string', '{}', 1, 2),
 ('ma4', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'process.epc', 'lead_process', 'Lead process', 'relation', '{"type":"file"}', 1, 3),
 ('ma5', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'control.policy', 'Issuing_department', 'Issuing department', 'awsorg', '{}', 1, 1),
 ('ma6', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'control.policy', 'Drafted_and_revised_date', 'Date', 'string', '{}', 1, 2);
INSERT INTO APP_ACT_COE_PAL_PROP (ID, PLID, PROPERTYID, PROPERTYNAME, PROPERTYVALUE, ORDERINDEX) VALUES
 ('pp1', 'F1', 'Frame_type', 'Frame type', 'core', 1),
 ('pp2', 'P1', 'Issuing_department', 'Issuing department', '', 1),
 ('pp3', 'P1', 'Drafted_and_revised_date', 'Date', '2024-02-01', 2),
 ('pp4', 'P1', 'lead_process', 'Lead process', '', 3),
 ('pp5', 'C1', 'Issuing_department', 'Issuing department', '', 1),
 ('pp6', 'C1', 'Drafted_and_revised_date', 'Date', '2024-03-01', 2);
INSERT INTO APP_ACT_COE_PAL_SHAPE_RLAT (ID, FILEID, SHAPEID, SHAPETEXT, ATTRID, RELATIONFILEID, RELATIONSHAPEID, RELATIONSHAPETEXT) VALUES
 ('r1', 'P1', '', '', 'Issuing_department', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '{"type":"department","id":"d1","name":"Quality"}'),
 ('r2', 'C1', '', '', 'Issuing_department', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '{"type":"department","id":"d2","name":"Quality Lab"}'),
 ('r3', 'P1', '', '', 'lead_process', 'P2aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa', '', 'Sampling'),
 ('r4', 'P1', 'n1', 'Check goods', 'role', 'R1', 'rs1', 'Inspector');
UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLVERSIONID = 'P2aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa' WHERE ID = 'P2';
INSERT INTO APP_ACT_COE_PAL_DESIGNER (PLID, DEFINITION, MODIFYDATE) VALUES
 ('P1', '{"id":"P1","elements":{"n1":{"id":"n1","name":"method_approval_node","text":"Check goods","dataAttributes":[{"attributesJsonArray":[{"key":"information_systems","value":"SAP"},{"key":"activity_number","value":"A-01"},{"key":"activity_description","value":"Check the incoming goods"},{"key":"role","value":"Inspector"}]}]},"n2":{"id":"n2","name":"method_service_node","text":"Record result","dataAttributes":[{"attributesJsonArray":[{"key":"information_systems","value":"MES"},{"key":"activity_number","value":"A-02"},{"key":"role","value":""},{"key":"post","value":"POS1"},{"key":"post_text","value":"Manager"}]}]}}}', '2024-02-02'),
 ('R1', '{"id":"R1","elements":{"rs1":{"id":"rs1","name":"role","text":"Inspector","dataAttributes":[{"attributesJsonArray":[{"key":"post","value":"POS1"},{"key":"post_text","value":"Manager"}]}]}}}', '2024-01-02'),
 ('C1', '{"id":"C1","elements":{"s1":{"id":"s1","name":"regulation","text":"Rule text"}}}', '2024-03-02');
INSERT INTO APP_ACT_COE_PAL_PUBLISH (ID, WSID, USERID, PUBLISHDATE) VALUES ('pub1', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'admin', '2024-02-03');
INSERT INTO APP_ACT_COE_PAL_PUBLISH_LIST (ID, PID, PALREPOSITORYID, ACTIONTYPE, TASKID) VALUES ('pl1', 'pub1', 'P1', 'new', 'task-P1');
INSERT INTO APP_ACT_PAL_DATA_REPLY (ID, DATAID, REPLYER, ORGID, REPLYCONTENT) VALUES ('rp1', 'P1', 'admin', 'd1', 'Good');
INSERT INTO APP_ACT_KMS_CARD (ID, CARDNAME) VALUES ('k1', 'Inspection manual V11'), ('k2', 'Sampling guide V2');
INSERT INTO BO_EU_DEPT_ABBREVIATION (ID, DEPTID, DEPTNAME, ABBREVIATION, DEPTTYPE) VALUES ('a1', 'd1', 'Quality', 'QA', 'BD');
INSERT INTO BO_EU_MATURITY_TARGET (ID, TARGETKEY, TARGETVAL) VALUES ('t1', 'T1', 'Documented');
INSERT INTO BO_EU_MATURITY_FIELD (ID, BINDID, FIELDTARGET, ASSESSCYCLE, MRLEVELSCORE, ASSESSSCORE, AIMVALUE, ASSESSDATE, ASSESSMEMBER, UPDATEDATE) VALUES
 ('mf1', 'mb1', 'F1', '2022', '3', '80', '90', '2024-06-01', 'admin', '2024-06-01'),
 ('mf2', 'mb2', 'MATURITYTOTAL', '2022', '3', '82', '90', '2024-06-01', 'admin', '2024-06-01');
INSERT INTO BO_EU_MATURITY_DETAIL (ID, BINDID, TARGETVAL, REFERENCEELE, TARGETSCORE, SCOREEVI) VALUES ('md1', 'mb1', 'T1', 'Manual', '4', 'Audit'), ('md2', 'mb2', 'T1', 'Manual', '4.5', 'Audit');
INSERT INTO BO_EU_FILE_OPERATIONNODE (ID, TYPE, NAME, NODEDATA) VALUES
 ('o1', '部门文件数量', 'Quality', '12'), ('o2', '部门文件年度更新率', 'Quality', '0.5'), ('o3', '部门文件年度更新情况', 'Quality', '6'),
 ('o4', '流程连接度分析', 'Quality', '2'), ('o5', '流程连接度-前后置占比', 'Quality', '0.4'), ('o6', '流程节点总数', 'Quality', '9'),
 ('o7', '审批节点信息', 'Quality', '3'), ('o8', '操作节点信息', 'Quality', '6');
INSERT INTO BO_EU_USER_LOGIN_LOG (ID, USERID, USERDEPTNAME, LOGTYPE) VALUES ('l1', 'admin', 'Yili/Quality', '3'), ('l2', 'admin', 'Yili/Quality Lab', '1');
-- An older, unpublished version of P1 (SynFileStateJob flags the newest published one).
INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLVERSIONID, PLVER, PLMETHODID, PLCATEGORY, PLLEVEL, PLORDERINDEX, PLRID, ISPUBLISH, ISUSE, CREATEDATE, CREATEUSER, MODIFYDATE, MODIFYUSER, VIEWCOUNT) VALUES
 ('P1v2', '7d3ca852-a0bd-42e6-80b1-3dcea6f55083', 'Incoming inspection', 'F2', 'P1', 2, 'process.epc', 'process', 3, 1, 'P1', 0, 1, '2024-04-01', 'admin', '2024-04-02', 'admin', 0);
-- The model and output task that the test job testfile names, in a workspace of its own.
INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLVERSIONID, PLVER, PLMETHODID, PLCATEGORY, PLLEVEL, PLORDERINDEX, PLRID, ISPUBLISH, ISUSE, CREATEDATE, CREATEUSER) VALUES
 ('83cd4e70-1002-4136-a1b6-771139fd88eb', 'ws-test', 'Test process', 'process', '83cd4e70-1002-4136-a1b6-771139fd88eb', 1, 'process.epc', 'process', 1, 1, 'T', 1, 1, '2024-01-01', 'admin');
INSERT INTO APP_ACT_COE_PAL_UPFILE (ID, PALREPOSITORYID, SHAPEID, FILETYPE, FILENAME, CREATEUSER, CREATETIME) VALUES
 ('up1', '83cd4e70-1002-4136-a1b6-771139fd88eb', '', 'f', 'manual.docx', 'admin', '2024-01-01');
INSERT INTO APP_ACT_COE_PAL_OUTPUTTASK (ID, WSID, PROFILEID, TASKNAME, USERID, PLIDS, CREATEDATE) VALUES
 ('74997936-3ae3-4a8a-9e37-e174b0678ee0', 'ws-test', 'word', 'Test process.doc', 'admin', '83cd4e70-1002-4136-a1b6-771139fd88eb', '2024-01-01');
